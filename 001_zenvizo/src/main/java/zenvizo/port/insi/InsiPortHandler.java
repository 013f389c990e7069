/*
 * Logs every SOAP request and response passing through a JAX-WS port, adds an assertion node built
 * from the stored card holder and UTC time to the outbound Security header, and turns inbound SOAP
 * faults into an InsiException. The two fields are set by the constructor or setters and are read
 * only when an outbound message passes. When the shared InsiTest instance is in test mode, the
 * handler also logs the request's VITALE assertion. In that mode it can also replace an inbound
 * response, or a fault with a chosen code, with a SOAP 1.2 message read from a file.
 */
package zenvizo.port.insi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import zenvizo.util.CpsProfessionnelDeSante;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class InsiPortHandler implements SOAPHandler<SOAPMessageContext> {
	
	/**
	 * Shared "insi" logger whose level InsiTest.setTest changes, so test mode decides how much of
	 * this handler's output appears.
	 */
	protected static Logger log4j = Logger.getLogger("insi");
	
	private CpsProfessionnelDeSante cpsPS;
	
	/**
	 * Passed with the card holder to InsiPort.getAssertionNode each time an outbound message is
	 * handled.
	 */
	private XMLGregorianCalendar utcTime;
	
	public InsiPortHandler(CpsProfessionnelDeSante cpsPS, XMLGregorianCalendar utcTime){
		this.cpsPS = cpsPS;
		this.utcTime = utcTime;
	}
	
	/**
	 * @return the cpsPS
	 */
	public CpsProfessionnelDeSante getCpsProfessionnelDeSante() {
		return cpsPS;
	}

	/**
	 * @param cpsPS the cpsPS to set
	 */
	public void setCpsProfessionnelDeSante(CpsProfessionnelDeSante cpsPS) {
		this.cpsPS = cpsPS;
	}

	/**
	 * @return the utcTime
	 */
	public XMLGregorianCalendar getUtcTime() {
		return utcTime;
	}

	/**
	 * @param utcTime the utcTime to set
	 */
	public void setUtcTime(XMLGregorianCalendar utcTime) {
		this.utcTime = utcTime;
	}

	/**
	 * Returns true so the handler chain continues; any exception, including a missing Security
	 * header, is wrapped in a RuntimeException, which ends processing of the message.
	 */
	public boolean handleMessage(SOAPMessageContext context) {
		log4j.debug("==== InsiPortHandler handleMessage ===============");
		try {
			// Standard JAX-WS flag: true for requests this client sends, false for responses it
			// receives.
			boolean out = ((Boolean)context.get (MessageContext.MESSAGE_OUTBOUND_PROPERTY)).booleanValue ();
			if ( out ) {
				log4j.debug("==== REQUETE (MESSAGE SORTANT ORIGINAL) ================");
				log4j.debug(getSoapMessageAsString(context.getMessage()));
				
				SOAPMessage sm = context.getMessage();
				SOAPPart sp = sm.getSOAPPart();
		        SOAPEnvelope se = sp.getEnvelope();
		        SOAPHeader header = se.getHeader();

		        //recherche du Header/Security
				SOAPElement security = null;
				// Only direct children of the header are scanned, and the first element whose
				// local name is Security is kept whatever its namespace.
				Iterator it = header.getChildElements();
		        while(it.hasNext() && security==null){
		        	Object o = it.next();
		        	if(o instanceof SOAPElement && ((SOAPElement)o).getLocalName().equals("Security")){
		        		security = (SOAPElement) o;
		        	}
		        }
		        
		        //ajout de l'assertion CPS PS
		        if(InsiPort.isCpsPSValid(getCpsProfessionnelDeSante())){
			        if(security==null){
			        	throw new Exception("Security node not found in message");
			        }
			        Node assertionNode = InsiPort.getAssertionNode(getCpsProfessionnelDeSante(), getUtcTime());
					// Deep importNode copies the assertion tree into the message's own document,
					// since DOM does not allow appending a node owned by another document.
					security.appendChild(context.getMessage().getSOAPPart().importNode(assertionNode, true));
		        }
				
		        log4j.info("==== REQUETE (MESSAGE SORTANT) DEBUT ====================");
		        log4j.info(new java.util.Date());
				log4j.info(getSoapMessageAsString(context.getMessage()));
				log4j.info("==== REQUETE (MESSAGE SORTANT) FIN ====================");
				
				//affichage de l'assertion Vitale si service qui la concerne
				if(InsiTest.isTestActive() && "rechercherInsAvecCarteVitale".equals(InsiTest.getInstance().getCalledService())){
					log4j.info("==== REQUETE (ASSERTION VITALE) DEBUT ====================");
					SOAPElement assertionVitale = null;
					if(security!=null){
						it = security.getChildElements();
				        while(it.hasNext() && assertionVitale==null){
				        	SOAPElement nameId;
				        	Object o = it.next();
				        	if(o instanceof SOAPElement && ((SOAPElement)o).getLocalName().equals("Assertion")){
				        		SOAPElement subject = null;
				        		Iterator it2 = ((SOAPElement)o).getChildElements();
				        		while(it2.hasNext() && subject==null){
				        			nameId = null;
				        			Object o2 = it2.next();
				        			if(o2 instanceof SOAPElement && ((SOAPElement)o2).getLocalName().equals("Subject")){
				        				Iterator it3 = ((SOAPElement)o2).getChildElements();
				        				while(it3.hasNext() && nameId==null){
				        					Object o3 = it3.next();
				        					if(o3 instanceof SOAPElement && ((SOAPElement)o3).getLocalName().equals("NameID") &&
				        							"VITALE".equals(((SOAPElement)o3).getAttribute("NameQualifier"))){
				        						nameId = (SOAPElement)o3;
				        					}
				        				}
				        				if(nameId!=null){
				        					subject = (SOAPElement)o2;
				        				}
				        			}
				        		}
				        		if(subject!=null){
				        			assertionVitale = (SOAPElement)o;
				        		}
				        	}
						}
					}
					if(assertionVitale!=null){
						MessageFactory factory = MessageFactory.newInstance();
						SOAPMessage message = factory.createMessage();
				        SOAPBody body = message.getSOAPBody();
				        // Wrapping the found assertion in the body of a fresh message lets
				        // getSoapMessageAsString print it as standalone XML.
				        body.addChildElement(assertionVitale);
				        log4j.info(getSoapMessageAsString(message));
					}
					else{
				        log4j.info("Aucune assertion Vitale");
					}
					log4j.info("==== REQUETE (ASSERTION VITALE) FIN ====================");
				}
			}
			else{
				log4j.info("==== REPONSE (MESSAGE ENTRANT) DEBUT ==================");
				log4j.info(new java.util.Date());
				log4j.info(getSoapMessageAsString(context.getMessage()));
				log4j.info("==== REPONSE (MESSAGE ENTRANT) FIN ==================");
				// In test mode with an injection path set, every inbound response is replaced by
				// the file's content before the client reads it.
				if(InsiTest.isTestActive() && InsiTest.getInstance().getInjection()!=null){
					try {
						injectMessage(context, InsiTest.getInstance().getInjection());
						return true;
					} catch (Exception e) {
						// If injection fails, the error is logged and the received response is
						// kept.
						log4j.error("Erreur injection",e);
					}
				}
			}
			return true;
	    }catch(Exception e) {
	    	throw new RuntimeException(e);
	    }
	}
	
	/**
	 * Logs the local name of elt and, recursively, of each child element, indented by one tab per
	 * level of depth.
	 */
	private void printElement(SOAPElement elt, int tab){
		StringBuilder buff = new StringBuilder();
		for(int i=0; i<tab; i++){
			buff.append("\t");
		}
		buff.append(elt.getLocalName());
		log4j.info(buff.toString());
		Iterator it = elt.getChildElements();
        while(it.hasNext()){
        	Object o = it.next();
        	if(o instanceof SOAPElement){
        		printElement((SOAPElement)o, tab+1);
        	}
        }
	}

	/**
	 * Inbound faults always end in a thrown InsiException unless a test injection succeeds;
	 * outbound faults return false, which in JAX-WS stops further fault processing.
	 */
	public boolean handleFault(SOAPMessageContext context) {
		log4j.debug("==== InsiPortHandler handleFault ===============");
		boolean out = ((Boolean)context.get (MessageContext.MESSAGE_OUTBOUND_PROPERTY)).booleanValue ();
		if(!out){ //message entrant
			log4j.info("===== REPONSE - ERREUR (MESSAGE ENTRANT) ===============");
			log4j.info(new java.util.Date());
			log4j.info(getSoapMessageAsString(context.getMessage()));
			SOAPElement fault = null;
			String subCode=null, reason=null;
			String[] detail = null;
			SOAPBody body = null;
			// If the body cannot be read, body stays null, detail stays null and the generic
			// exception below is thrown.
			try{
				body = context.getMessage().getSOAPPart().getEnvelope().getBody();
			}catch(Exception e){
			}
			if(body!=null){
				Iterator it = body.getChildElements();
		        while(it.hasNext() && fault==null){
		        	Object o = it.next();
		        	if(o instanceof SOAPElement && ((SOAPElement)o).getLocalName().equals("Fault")){
		        		fault = (SOAPElement) o;
		        	}
		        }
		        if(fault!=null){
		        	it = fault.getChildElements();
			        while(it.hasNext()){
			        	Object o = it.next();
			        	if(o instanceof SOAPElement){
			        		SOAPElement elt = (SOAPElement)o;
			        		if(elt.getLocalName().equals("Code")){
			        			subCode = getSubCode(elt);
			        		}
			        		else if(elt.getLocalName().equals("Reason")){
			        			reason = getReason(elt);
			        		}
			        		else if(elt.getLocalName().equals("Detail")){
			        			detail = getDetail(elt);
			        		}
			        	}
			        }
		        }
			}
			// getDetail always returns three entries, but each is null when the Detail holds no
			// Erreur element.
			if(detail!=null){
				log4j.debug("detail[0]:"+detail[0]);
				log4j.debug("detail[1]:"+detail[1]);
				log4j.debug("detail[2]:"+detail[2]);
			}
			else{
				log4j.debug("detail:null");
			}
			log4j.debug("subCode:"+subCode);
			log4j.debug("reason:"+reason);
			if(detail!=null && InsiTest.isTestActive() && InsiTest.getInstance().getInjection()!=null){
				boolean found = false;
				// Injection happens only for these codes or for one listed in the test error
				// codes; with extra "insi_200,insi_201" and detail[0] "insi_201", the loop matches
				// on the second entry and stops.
				if("insi_101".equals(detail[0]) || "insi_102".equals(detail[0]) || "insi_105".equals(detail[0]) || "desir_1020".equals(detail[0])){
					found = true;
				}
				else{
					String extra = InsiTest.getInstance().getTestErrorCodes();
					if(!StringUtility.isEmpty(extra)){
						String[] c = StringUtility.toArray(extra, ",");
						for(int i=0; i<c.length && !found; i++){
							if(c[i].equals(detail[0])){
								found = true;
							}
						}
					}
				}
				if(found){
					try {
						injectMessage(context, InsiTest.getInstance().getInjection());
						// Returning true after replacing the message lets the chain go on with the
						// injected content instead of the fault.
						return true;
					} catch (Exception e) {
						log4j.error("Erreur injection",e);
					}
				}
			}
			// Code, severity and message come from the Erreur element's code attribute, severite
			// attribute and text; reason and subCode come from the Reason and Code elements.
			InsiException exc;
			if(detail!=null){
				exc = new InsiException(detail[2]);
				exc.setSeverity(detail[1]);
				exc.setCode(detail[0]);
				exc.setReason(reason);
				exc.setSubCode(subCode);
			}
			else{
				exc = new InsiException("Une erreur est survenue");
				exc.setReason(reason);
				exc.setSubCode(subCode);
			}
			throw exc;
		}
		return false;
	}
	
	/**
	 * Replaces the context's message with the file at path parsed as SOAP; throws
	 * IllegalArgumentException when the file does not exist.
	 */
	private void injectMessage( SOAPMessageContext context, String path) throws Exception{
		File file = new File(path);
    	byte[] xml = FileUtility.ReadFile(file);
    	log4j.info("===== REPONSE - TEST - MESSAGE INJECTE:["+file+"] ===============");
    	if(!file.exists()){
    		throw new IllegalArgumentException("Le fichier a injecter ["+file+"] n'existe pas !");
    	}
		log4j.info(new String(xml));
        // This string is the SAAJ SOAP 1.2 protocol name, so the injected file must hold a SOAP
        // 1.2 envelope.
        MessageFactory factory = MessageFactory.newInstance("SOAP 1.2 Protocol");
        SOAPMessage message = factory.createMessage(new MimeHeaders(), new ByteArrayInputStream(xml));
        context.setMessage(message);
	}
	
	/**
	 * Returns the text of the first Value under the first Code/Subcode that has one, or null; any
	 * exception during the walk also yields null.
	 */
	private String getSubCode(SOAPElement elt){
		String value = null;
		try{
			Iterator it = elt.getChildElements();
	        while(it.hasNext() && value==null){
	        	Object o = it.next();
	        	if(o instanceof SOAPElement && ((SOAPElement)o).getLocalName().equals("Subcode")){
	        		SOAPElement elt2 = (SOAPElement)o;
	        		Iterator it2 = elt2.getChildElements();
	        		while(it2.hasNext() && value==null){
	        			Object o2 = it2.next();
	        			if(o2 instanceof SOAPElement && ((SOAPElement)o2).getLocalName().equals("Value")){
	        				value = ((SOAPElement)o2).getValue();
	                	}
					}
	        	}
	        }
		}catch(Exception e){
		}
		return value;
	}
	
	/**
	 * Keeps only the first Text child of Reason, so when several languages are given only the
	 * first is reported.
	 */
	private String getReason(SOAPElement elt){
		String reason = null;
		try{
		    Iterator it = elt.getChildElements();
		    while(it.hasNext() && reason==null){
		    	Object o = it.next();
		    	if(o instanceof SOAPElement && ((SOAPElement)o).getLocalName().equals("Text")){
		    		reason = ((SOAPElement)o).getValue();
		    	}
		    }
		}catch(Exception e){
		}
		return reason;
	}
	
	/**
	 * If the first child node is itself a Detail element the method recurses into it; the first
	 * node must be that element, so leading whitespace text stops the recursion.
	 */
	private String[] getDetail(SOAPElement elt){
		Node child = elt.getFirstChild();
		if(child instanceof SOAPElement && ((SOAPElement)child).getLocalName().equals("Detail")){
			return getDetail((SOAPElement)child);
		}
		String[] detail = new String[3];
		try{
			Iterator it = elt.getChildElements();
	        while(it.hasNext()){
	        	Object o = it.next();
	        	if(o instanceof SOAPElement && ((SOAPElement)o).getLocalName().equals("Erreur")){
	        		detail[0] = ((SOAPElement)o).getAttribute("code");
	        		detail[1] = ((SOAPElement)o).getAttribute("severite");
	        		detail[2] = ((SOAPElement)o).getValue();
	        		break;
	        	}
	        }
		}catch(Exception e){
		}
		// Filled from the first Erreur child only, as code, severity and text; entries stay null
		// when none is found.
		return detail;
	}

	/**
	 * Nothing is held between messages, so there is nothing to release.
	 */
	public void close(MessageContext context) {
		
	}

	/**
	 * No header names are declared to the runtime.
	 */
	public Set<QName> getHeaders() {
		return null;
	}
	
	/**
	 * Serializes the whole message with writeTo and decodes the bytes as UTF-8; any failure
	 * returns null, so logging calls then print "null".
	 */
	public static String getSoapMessageAsString(SOAPMessage message) {
		ByteArrayOutputStream os = null;
		try {
			os = new ByteArrayOutputStream();
			message.writeTo(os);
			os.close();
			return new String(os.toByteArray(), Charset.forName("UTF-8"));
		} 
		catch (Exception e) {
			return null;
		}
		finally{
			try{
				if(os!=null){
					os.close(); //le close est deja appele....
				}
			}catch(Exception e){
			}
		}
	}
}
