package zenvizo.process;

/**
 * A JBException stands for a cause that couldn't be serialized:
 * it keeps the original class name and message.
 *
 */
public class JBException extends Exception {

	static final long serialVersionUID = 1L;

	String className;

	public JBException(String className, String message) {
		super(message);
		this.className = className;
	}

	@Override
	public String toString() {
		String msg = getLocalizedMessage();
		return msg != null ? className + ": " + msg : className;
	}

}
