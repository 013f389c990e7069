/*
 * Builds a SAML 2.0 saml2:Assertion DOM element for a CpsProfessionnelDeSante. The element holds a
 * random ID, version 2.0, the issue instant, a fixed issuer, the national identifier as its
 * subject, and nom and prenom attributes. isCpsPSValid tells whether the professional has that
 * identifier. getAssertionNode builds the tree through add, which makes each child in the SAML2
 * namespace of the same document, and attribute, which wraps a Name and its value.
 */
package zenvizo.port.insi;

import java.util.UUID;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import zenvizo.util.CpsProfessionnelDeSante;
import zenvizo.util.StringUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * INSi port helpers used by InsiPortHandler: the SAML 2.0 assertion of the CPS professional.
 */
public class InsiPort {
	
	public static final String SAML2 = "urn:oasis:names:tc:SAML:2.0:assertion";
	
	public static final String ISSUER = "zenvizo";
	
	/**
	 * @return true for a professional with a national identifier
	 */
	public static boolean isCpsPSValid(CpsProfessionnelDeSante cpsPS){
		return cpsPS!=null && !StringUtility.isEmpty(cpsPS.getIdNat());
	}
	
	/**
	 * Builds the saml2:Assertion of the professional, issued at utcTime, in a new DOM document.
	 */
	public static Node getAssertionNode(CpsProfessionnelDeSante cpsPS, XMLGregorianCalendar utcTime) throws ParserConfigurationException{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		Element assertion = doc.createElementNS(SAML2, "saml2:Assertion");
		doc.appendChild(assertion);
		// The underscore keeps the ID a valid XML name, which a UUID starting with a digit would
		// not be.
		assertion.setAttribute("ID", "_"+UUID.randomUUID());
		assertion.setAttribute("Version", "2.0");
		// normalize() moves the time to UTC first, so a calendar in another zone still gives a UTC
		// instant.
		assertion.setAttribute("IssueInstant", utcTime.normalize().toXMLFormat());
		add(assertion, "Issuer").setTextContent(ISSUER);
		// A null cpsPS fails here with NullPointerException; isCpsPSValid tests both null and an
		// empty identifier.
		add(add(assertion, "Subject"), "NameID").setTextContent(cpsPS.getIdNat());
		Element statement = add(assertion, "AttributeStatement");
		attribute(statement, "nom", cpsPS.getNom());
		attribute(statement, "prenom", cpsPS.getPrenom());
		return assertion;
	}
	
	private static Element add(Element parent, String name){
		Element elt = parent.getOwnerDocument().createElementNS(SAML2, "saml2:"+name);
		parent.appendChild(elt);
		return elt;
	}
	
	private static void attribute(Element statement, String name, String value){
		Element attr = add(statement, "Attribute");
		attr.setAttribute("Name", name);
		add(attr, "AttributeValue").setTextContent(value);
	}
}
