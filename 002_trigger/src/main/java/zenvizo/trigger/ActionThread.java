/*
 * Runs one ActionTrigger on a daemon thread, calling prepareAction and then triggerAction. An
 * exception is printed to stderr instead of propagating, and the elapsed milliseconds are printed
 * when the trigger reports debug.
 */
package zenvizo.trigger;

import zenvizo.util.ClassVersion;

@ClassVersion(date="17/03/2023", reason="First version")
public class ActionThread extends Thread {

	ActionTrigger trigger;

	public ActionThread( ActionTrigger at) {
		trigger = at;
		String cn = at.getClass().getName();
		// The thread is named after the simple class name, e.g. zenvizo.trigger.CpuInfo gives
		// CpuInfo.
		setName(cn.substring( cn.lastIndexOf('.') + 1));
		setDaemon(true);
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		try {
			trigger.prepareAction();
			trigger.triggerAction();
		}
		catch ( Exception x) {
			System.err.println(trigger.getClass().getName());
			x.printStackTrace();
		}
		// The duration covers both calls and is measured even when one of them threw.
		long duration = System.currentTimeMillis() - start;
		if ( trigger.getDebug() ) {
			System.err.println(trigger.getClass().getName()+" action duration "+duration);
		}
	}

}
