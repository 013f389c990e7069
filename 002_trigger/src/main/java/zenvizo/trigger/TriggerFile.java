/*
 * Tracks one trigger file: its name, its creation time, the class name and fire delay of the
 * assigned ActionTrigger, and whether firing failed. equals accepts either another TriggerFile or
 * a plain String name.
 */
package zenvizo.trigger;

import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;

@ClassVersion(date="17/03/2023", reason="First version")
public class TriggerFile {

	String fileName;
	long creationTimestamp = System.currentTimeMillis();
	int fireDelay;
	String actionTrigger;
	long fired;
	boolean fireError;

	static final long timeToLive = 2000; // [ms] time in the queue

	public void setFileName( String value) { fileName = value; }
	public String getFileName() { return fileName; }

	/**
	 * Copies the delay at assignment time, so later config changes do not affect this file.
	 */
	public void setAction( ActionTrigger at) {
		actionTrigger = at.getClass().getName();
		fireDelay = at.getFireDelay();
	}
	public int getFireDelay() { return fireDelay; }
	public String getActionTrigger() { return actionTrigger; }

	/**
	 * Only a file whose firing failed can expire. It expires once its age reaches
	 * trigger.file.time2live ms, or 2000 ms when that property is missing, non-numeric or 0. For
	 * example, a failed file checked 2500 ms after creation with no property set gives true.
	 */
	public boolean isExpired() {
		boolean ret = false;
		if ( ! fireError ) {
			System.err.println("isExpired 1 false");
			return false;
		}

		long ttl = 0L;

		// check file age vs. configured time-to-live [ms]
		try {
			String val = zenvizo.util.DynamicConfigProperties.getProperty("trigger.file.time2live");
			ttl = Long.parseLong( val);
		}
		catch ( Exception e) {} // not a number or not found

		if ( ttl == 0L) {
			ttl = timeToLive;
		}

		ret = (System.currentTimeMillis() - creationTimestamp) >= ttl;
		System.err.println("isExpired 2 "+ret);
		return ret;
	}

	public void setFireError( boolean value) { fireError = value; }
	public boolean getFireError() { return fireError; }

	public boolean equals( Object o)
	{
		String fn = null;
		if ( o instanceof TriggerFile)
		{
			fn = ((TriggerFile)o).getFileName();
		}
		else if ( o instanceof String)
		{
			fn = (String)o;
		}
		// Any other argument type leaves fn null, which gives false.
		return getFileName().equals( fn);
	}

	public String toString() {
		return getFileName()+":"+super.toString();
	}

}
