package zenvizo.port.insi;

import javax.xml.ws.WebServiceException;

/**
 * Fault returned by the INSi service. It is a WebServiceException because the JAX-WS runtime
 * hands those to the client as they are, and wraps any other exception thrown by a handler.
 */
public class InsiException extends WebServiceException {
	
	private String code;
	private String severity;
	private String reason;
	private String subCode;
	
	public InsiException(String message){
		super(message);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getSubCode() {
		return subCode;
	}

	public void setSubCode(String subCode) {
		this.subCode = subCode;
	}
}
