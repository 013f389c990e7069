/*
 * Contract for an action that is configured by name/value parameters, prepared, then triggered,
 * optionally on its own thread.
 */
package zenvizo.trigger;

import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;

@ClassVersion(date="17/03/2023", reason="First version")
public interface ActionTrigger {

	public static final String tdprefix = "trigger.fire-delay.";

	void setUseThread( boolean value);
	boolean getUseThread();

	void setParameter( String name, String value);

	void prepareAction() throws Exception;
	void triggerAction() throws Exception;

	boolean getDebug();

	/**
	 * Reads trigger.fire-delay.<implementing class name> from the dynamic config, e.g.
	 * trigger.fire-delay.zenvizo.trigger.CpuInfo=5 gives 5; any failure to read or parse leaves 1
	 * second.
	 */
	default int getFireDelay() {
		int delay = 1; // [s]
		try {
			String dcp = DynamicConfigProperties.getProperty(tdprefix+this.getClass().getName());
			delay = Integer.parseInt(dcp);
		}
		catch ( Exception e) {} // use default 1s

		return delay; 
	}
}
