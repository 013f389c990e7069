package zenvizo.process;

/**
 * The runtime of a process; a runtime is bound to the thread
 * that makes it.
 *
 */
public class ProcessRuntime {

	static final ThreadLocal<ProcessRuntime> current = new ThreadLocal<ProcessRuntime>();

	String processName;

	public ProcessRuntime(String processName) {
		this.processName = processName;
		current.set(this);
	}

	/** @return the runtime of the process running on the current thread, null when there is none */
	public static ProcessRuntime getProcessRuntime() {
		return current.get();
	}

	public String getProcessName() {
		return processName;
	}

}
