package zenvizo.process;

import zenvizo.util.Serialization;

/**
 * A FaultException is the generic super class for fault exceptions
 * for a service.
 *
 */
public class FaultException extends Exception {
	
	static final long serialVersionUID = 5238063992599152538L;

	int sequence;
	String name;
	
	public FaultException(String faultName, int sequence, String msg) {
		super(msg);
		this.sequence = sequence;
		this.name = faultName;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// With no process runtime the process name is empty, so the suffix reads like "
		// (:faultName:3)".
		String processName = 
			ProcessRuntime.getProcessRuntime() != null 
			? ProcessRuntime.getProcessRuntime().getProcessName() 
			: "";
		return super.toString() + " (" + processName + ":" + name + ":" + this.sequence + ")"; 
	}
	
	@Override 
	public synchronized Throwable initCause(Throwable cause) {
		try {
			// Check whether cause can be serialized; if not, wrap it in a JBException
			Serialization.getByteBuffer(cause);
		} catch (Exception ex) {
			JBException t = new JBException(
					cause.getClass().getName(), 
					cause.getMessage()
			);
			// Copying the stack trace keeps the replacement pointing at where the original cause
			// was thrown.
			t.setStackTrace(cause.getStackTrace());
			cause = t;
		}
		return super.initCause(cause);
	}
	
}
