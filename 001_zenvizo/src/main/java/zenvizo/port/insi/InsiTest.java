/*
 * Holds process-wide test settings in a lazily created static instance that InsiPortHandler reads:
 * whether test mode is on, the called service name, the path of a response file to inject and
 * extra error codes that trigger injection. setTest also changes the "insi" log level, using a
 * debug flag saved earlier to restore DEBUG output when test mode is turned off.
 */
package zenvizo.port.insi;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class InsiTest {
	
	private boolean test;
	private boolean debug;
	private String calledService;
	private String injection;
	private String testId;
	private String errorCodes;
	
	/**
	 * Stays null until initInstance runs; until then isTestActive returns false and getInstance
	 * returns null.
	 */
	public static InsiTest instance;
	
	protected static Logger log4j = Logger.getLogger("insi");
	
	public static InsiTest initInstance(){
		if(instance==null){
			instance = new InsiTest();
		}
		return instance;
	}
	
	public static boolean isTestActive(){
		if(instance!=null && instance.getTest()){
			return true;
		}
		else{
			return false;
		}
	}
	
	public static InsiTest getInstance(){
		return instance;
	}
	
	public boolean getTest(){
		return test;
	}

	/**
	 * Turning test on sets INFO on the logger and its "console" appender if present; turning it
	 * off restores DEBUG only when saveDebugState(true) was called earlier, and otherwise leaves
	 * levels as they are.
	 */
	public void setTest(boolean test) {
		this.test = test;
		ConsoleAppender appender = (ConsoleAppender)log4j.getAppender("console");
		if(test){
			log4j.setLevel(Level.INFO);
			if(appender!=null){
				appender.setThreshold(Level.INFO);
			}
		}
		else if(debug){
			log4j.setLevel(Level.DEBUG);
			if(appender!=null){
				appender.setThreshold(Level.DEBUG);
			}
		}
	}

	public void saveDebugState(boolean b) {
		debug = b;
	}

	public String getCalledService() {
		return calledService;
	}

	public void setCalledService(String calledService) {
		this.calledService = calledService;
	}

	public String getInjection() {
		return injection;
	}

	public void setInjection(String injection) {
		this.injection = injection;
	}

	public String getTestId() {
		return testId;
	}

	public void setTestId(String testId) {
		this.testId = testId;
	}

	public String getTestErrorCodes() {
		return errorCodes;
	}

	/**
	 * Comma-separated codes, each compared exactly with the fault's detail code in
	 * InsiPortHandler.handleFault.
	 */
	public void setTestErrorCodes(String errorCodes) {
		this.errorCodes = errorCodes;
	}

	
}
