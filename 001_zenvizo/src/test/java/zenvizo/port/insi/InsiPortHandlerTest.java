/*
 * Runs InsiPortHandler in a real JAX-WS SOAP 1.2 round trip. Before all tests, InsiStandIn.start
 * publishes an endpoint on a free loopback port. call sends each request through a Dispatch client
 * whose handler chain holds only an InsiPortHandler, built with a CPS and the current UTC time.
 * The tests check that the answer comes back, that a fault becomes an InsiException with its
 * parts, that InsiTest's test mode returns an injection file, and that a missing Security header
 * is refused. InsiTest.instance is reset to null after each test.
 */
package zenvizo.port.insi;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPBinding;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import zenvizo.stubs.InsiStandIn;
import zenvizo.util.CpsProfessionnelDeSante;

class InsiPortHandlerTest {

	static final CpsProfessionnelDeSante CPS = new CpsProfessionnelDeSante("899700000001", "MEDECIN", "PAUL");
	static Endpoint endpoint;
	static String url;
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed at once so the endpoint
		// can bind it.
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		endpoint = InsiStandIn.start(port);
		url = "http://127.0.0.1:" + port + "/insi";
	}

	@AfterAll
	static void stop() {
		endpoint.stop();
	}

	@AfterEach
	void reset() {
		InsiTest.instance = null;
	}

	/** Calls the stand-in through a Dispatch client with InsiPortHandler; erreur chooses the fault code. */
	static Element call(CpsProfessionnelDeSante cps, boolean security, String erreur) throws Exception {
		Service service = Service.create(new QName(InsiStandIn.NS, "InsiService"));
		QName port = new QName(InsiStandIn.NS, "InsiPort");
		service.addPort(port, SOAPBinding.SOAP12HTTP_BINDING, url);
		Dispatch<SOAPMessage> dispatch = service.createDispatch(port, SOAPMessage.class, Service.Mode.MESSAGE);
		List<Handler> chain = new ArrayList<>();
		chain.add(new InsiPortHandler(cps, DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar(TimeZone.getTimeZone("UTC")))));
		dispatch.getBinding().setHandlerChain(chain);
		SOAPMessage request = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
		// With security false there is no wsse:Security header, which
		// validCpsWithoutSecurityHeaderFails expects to end in a "Security node not found" cause.
		if (security)
			request.getSOAPHeader().addChildElement("Security", "wsse", InsiStandIn.WSSE);
		SOAPElement op = request.getSOAPBody().addChildElement("rechercherInsAvecTraitsIdentite", "ins", InsiStandIn.NS);
		// The tests pass a fault code through this attribute, such as insi_205 or insi_101, and
		// get that fault back; null gives a normal answer.
		if (erreur != null)
			op.setAttribute("erreur", erreur);
		// The first child of the reply body: the reponse element, or the element of an injection
		// file.
		return (Element) dispatch.invoke(request).getSOAPBody().getChildElements().next();
	}

	@Test
	void cpsAssertionReachesTheServiceAndItsAnswerComesBack() throws Exception {
		Element answer = call(CPS, true, null);
		assertEquals("reponse", answer.getLocalName());
		assertEquals("899700000001", answer.getAttribute("professionnel"));
		assertEquals("rechercherInsAvecTraitsIdentite", answer.getAttribute("operation"));
	}

	@Test
	void faultBecomesInsiException() {
		InsiException e = assertThrows(InsiException.class, () -> call(null, true, "insi_205"));
		assertEquals("insi_205", e.getCode());
		assertEquals("erreur", e.getSeverity());
		assertEquals("Aucune assertion SAML dans wsse:Security", e.getMessage());
		assertEquals("Authentification requise", e.getReason());
		assertEquals("ins:AssertionAbsente", e.getSubCode());
	}

	@Test
	void testModeInjectsTheFileForAResponseOrAnAllowedFaultCode() throws Exception {
		Path file = dir.resolve("injection.xml");
		Files.writeString(file, "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>"
				+ "<t:injecte xmlns:t=\"urn:test\"/></env:Body></env:Envelope>");
		InsiTest test = InsiTest.initInstance();
		test.setTest(true);
		test.setInjection(file.toString());
		test.setTestErrorCodes("insi_900,insi_901");
		// In test mode the file's body element comes back for the normal answer and for faults
		// insi_101 and insi_901, while insi_205 still arrives as an InsiException.
		assertEquals("injecte", call(CPS, true, null).getLocalName());
		assertEquals("injecte", call(null, true, "insi_101").getLocalName());
		assertEquals("injecte", call(null, true, "insi_901").getLocalName());
		assertEquals("insi_205", assertThrows(InsiException.class, () -> call(null, true, "insi_205")).getCode());
		// a missing file leaves the real response, or the fault
		test.setInjection(dir.resolve("absent.xml").toString());
		assertEquals("reponse", call(CPS, true, null).getLocalName());
		assertEquals("insi_101", assertThrows(InsiException.class, () -> call(null, true, "insi_101")).getCode());
	}

	@Test
	void validCpsWithoutSecurityHeaderFails() {
		// The runtime wraps the handler's exception, so the expected text is looked for in the
		// cause.
		WebServiceException e = assertThrows(WebServiceException.class, () -> call(CPS, false, null));
		assertTrue(String.valueOf(e.getCause()).contains("Security node not found"), String.valueOf(e));
	}
}
