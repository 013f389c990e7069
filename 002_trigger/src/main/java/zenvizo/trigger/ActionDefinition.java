/*
 * Holds one configured action, which is an ActionTrigger class name plus its parameter strings.
 * The class name is stored only after it loads through the context class loader, or through this
 * class's own loader when no context loader is set.
 */
package zenvizo.trigger;

import zenvizo.util.ClassVersion;

@ClassVersion(date="17/03/2023", reason="First version")
public class ActionDefinition {

	String actionClass;
	String[] parameter;

	public void setActionClass( String value) {
		// verify that the given actionClass exist
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl==null) {
			cl = getClass().getClassLoader();
		}
		try {
			cl.loadClass(value);
		}
		catch ( Exception x) {
			// Any load failure surfaces as IllegalArgumentException with the original exception as
			// cause, and the field keeps its old value.
			IllegalArgumentException iax = new IllegalArgumentException("actionClass");
			iax.initCause(x);
			throw iax;
		}
		actionClass = value; 
		return; 
	}
	public String getActionClass() { return actionClass; }

	public void setParameter( String[] value) { parameter = value; }
	public String[] getParameter() { return parameter; }
}
