package zenvizo.stubs;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingType;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.soap.SOAPBinding;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the INSi web service (the national health identifier service), which can't be
 * reached from here. A SOAP 1.2 endpoint on 127.0.0.1:
 * - a request whose wsse:Security header holds a SAML assertion gets
 *   {@code <ins:reponse operation="<body's first element>" professionnel="<NameID>"/>};
 * - any other request gets a SOAP 1.2 fault with Subcode, Reason and Detail/Erreur, whose code is
 *   the attribute "erreur" of the body's first element (insi_101 without it).
 * Run: java -cp "target/classes:target/test-classes:target/lib/*" zenvizo.stubs.InsiStandIn PORT
 */
@WebServiceProvider(serviceName="InsiService", portName="InsiPort", targetNamespace=InsiStandIn.NS)
@ServiceMode(Service.Mode.MESSAGE)
@BindingType(SOAPBinding.SOAP12HTTP_BINDING)
public class InsiStandIn implements Provider<SOAPMessage> {
	
	public static final String NS = "urn:zenvizo:insi-stand-in";
	public static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String SAML2 = "urn:oasis:names:tc:SAML:2.0:assertion";
	
	/** Publishes the stand-in at http://127.0.0.1:port/insi. */
	public static Endpoint start(int port){
		return Endpoint.publish("http://127.0.0.1:"+port+"/insi", new InsiStandIn());
	}
	
	public static void main(String[] args){
		start(Integer.parseInt(args[0]));
		System.out.println("INSi stand-in on http://127.0.0.1:"+args[0]+"/insi");
	}
	
	public SOAPMessage invoke(SOAPMessage request){
		try {
			Node operation = request.getSOAPBody().getFirstChild();
			while(!(operation instanceof Element)){
				operation = operation.getNextSibling();
			}
			// the NameID of the last assertion of wsse:Security: the handler appends the CPS one
			String nameId = null;
			NodeList security = request.getSOAPPart().getEnvelope().getElementsByTagNameNS(WSSE, "Security");
			NodeList assertions = security.getLength()==0 ? null : ((Element)security.item(0)).getElementsByTagNameNS(SAML2, "Assertion");
			if(assertions!=null && assertions.getLength()>0){
				Element assertion = (Element)assertions.item(assertions.getLength()-1);
				nameId = assertion.getElementsByTagNameNS(SAML2, "NameID").item(0).getTextContent();
			}
			SOAPMessage response = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
			if(nameId!=null){
				SOAPElement rep = response.getSOAPBody().addChildElement("reponse", "ins", NS);
				rep.setAttribute("operation", operation.getLocalName());
				rep.setAttribute("professionnel", nameId);
				return response;
			}
			String code = ((Element)operation).getAttribute("erreur");
			SOAPFault fault = response.getSOAPBody().addFault(SOAPConstants.SOAP_SENDER_FAULT, "Authentification requise");
			fault.appendFaultSubcode(new QName(NS, "AssertionAbsente", "ins"));
			SOAPElement erreur = fault.addDetail().addChildElement("Erreur", "ins", NS);
			erreur.setAttribute("code", code.isEmpty() ? "insi_101" : code);
			erreur.setAttribute("severite", "erreur");
			erreur.addTextNode("Aucune assertion SAML dans wsse:Security");
			return response;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
