/*
 * Tests FaultException. Its toString appends the process of the current thread's ProcessRuntime,
 * the fault name and a number. Its initCause keeps a serializable cause as given, but swaps an
 * unserializable one for a JBException that carries the class name, message and stack trace.
 */
package zenvizo.process;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import zenvizo.util.Serialization;

class FaultExceptionTest {

	static class Unserializable extends Exception {
		/**
		 * A plain Object field is not Serializable, so this exception cannot be serialized.
		 */
		Object lock = new Object();

		Unserializable(String msg) {
			super(msg);
		}
	}

	@Test
	void toStringNamesTheProcessOfTheThread() throws Exception {
		String prefix = "zenvizo.process.FaultException: bad amount (";
		assertEquals(prefix + ":amountFault:3)", new FaultException("amountFault", 3, "bad amount").toString());
		// the runtime stays bound to its own thread
		String[] inProcess = new String[1];
		Thread t = new Thread(() -> {
			new ProcessRuntime("billing");
			inProcess[0] = new FaultException("amountFault", 3, "bad amount").toString();
		});
		t.start();
		t.join(10000);
		assertEquals(prefix + "billing:amountFault:3)", inProcess[0]);
		// Outside t the process part is empty, and the test thread still has no runtime.
		assertNull(ProcessRuntime.getProcessRuntime());
	}

	@Test
	void initCauseKeepsOnlySerializableCauses() throws Exception {
		IOException io = new IOException("disk full");
		assertSame(io, new FaultException("f", 1, "m").initCause(io).getCause());

		Unserializable bad = new Unserializable("no stream");
		FaultException f = new FaultException("f", 1, "m");
		f.initCause(bad);
		Throwable cause = f.getCause();
		assertTrue(cause instanceof JBException);
		assertEquals(Unserializable.class.getName() + ": no stream", cause.toString());
		assertArrayEquals(bad.getStackTrace(), cause.getStackTrace());
		// f now serializes, since its cause is the JBException.
		assertTrue(Serialization.getByteBuffer(f).length > 0);
	}
}
