/*
 * Trigger that calls zenvizo.monitor.Dump with a CPU threshold and always runs on its own thread.
 * The parameters fireDelay, cpuThreshold and debug are set by name; useThread is accepted but
 * ignored.
 */
package zenvizo.trigger;

import zenvizo.monitor.Dump;
import zenvizo.util.ClassVersion;

@ClassVersion(date="17/03/2023", reason="First version")
public class CpuInfo implements ActionTrigger {

	int fireDelay;
	float cpuThreshold = 0.0f;

	boolean debug;

	public void setFireDelay( int value) { fireDelay = value; }

	/**
	 * A configured trigger.fire-delay value wins. The field is used only when the config yields 0,
	 * because an unset or unreadable property already gives 1.
	 */
	@Override
	public int getFireDelay() {
		int fd = ActionTrigger.super.getFireDelay();
		if ( fd != 0 ) return fd;
		return fireDelay;
	}
	public void setCpuThreshold( float value) { cpuThreshold = value; }
	public float getCpuThreshold() { return cpuThreshold; }

	public void setDebug( boolean val) { debug = val; }
	public boolean getDebug() { return debug; }

	/** always runs in a thread, the value is ignored */
	@Override
	public void setUseThread( boolean value) {
	}
	@Override
	public boolean getUseThread() { return true; }

	@Override
	public void setParameter( String name, String value) {
		if ( "fireDelay".equals( name)) {
			fireDelay = Integer.parseInt(value);
		}
		else
		if ( "cpuThreshold".equals( name)) {
			cpuThreshold = Float.parseFloat(value);
		}
		else
		if ( "debug".equals( name)) {
			debug = Boolean.valueOf(value);
		}
		else
		if ( "useThread".equals( name)) {
			; // ignored, always a thread here
		}
		else {
			// Unknown names are rejected, so a misspelt parameter fails instead of being dropped.
			throw new IllegalArgumentException("CpuInfo : bad parameter name "+name);
		}
	}

	public void prepareAction() throws Exception {
	}
	public void triggerAction() throws Exception {
		new Dump();
		Dump.dump(cpuThreshold);
	}

}
