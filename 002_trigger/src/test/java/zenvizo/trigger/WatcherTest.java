/*
 * Tests the trigger Watcher on a temporary base. Before each test, dynamic.properties sets the
 * watch period, the time2live of trigger files and a fire delay for PackageInfo, and a Watcher is
 * started; after each test it is quit and joined. trigger moves a JSON action definition into the
 * triggers folder, and waitFor polls until its condition holds. The tests cover a PackageInfo run
 * and its fire delay, a CpuInfo dump, unparsable and refused files, a missing base, PackageInfo's
 * console output and the Tools templates.
 */
package zenvizo.trigger;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The trigger Watcher started on a temporary zenvizo base, trigger files written, results read. */
class WatcherTest {

	@TempDir
	Path base;
	Watcher watcher;

	@BeforeEach
	void start() throws Exception {
		System.setProperty("zenvizo.base", base.toString());
		Files.createDirectories(base.resolve("conf"));
		Files.createDirectories(base.resolve("logs"));
		Files.createDirectories(base.resolve("apps"));
		Files.writeString(base.resolve("conf/dynamic.properties"),
			"trigger.watch.period=1\ntrigger.file.time2live=1500\ntrigger.fire-delay.zenvizo.trigger.PackageInfo=30\n");
		watcher = new Watcher();
		watcher.setLenientClass("j");
		watcher.start();
	}

	@AfterEach
	void stop() throws Exception {
		watcher.quit();
		watcher.join(5000);
	}

	private File trigger(String name, String json) throws Exception {
		// The .tmp file is written in the base, outside triggers, so only the finished file enters
		// the watched folder, which the started watcher must have made.
		Path tmp = base.resolve(name + ".tmp");
		Files.writeString(tmp, json);
		// moved in at once, so the watcher never sees a half-written file
		return Files.move(tmp, base.resolve("triggers").resolve(name), StandardCopyOption.ATOMIC_MOVE).toFile();
	}

	private static boolean waitFor(java.util.function.BooleanSupplier cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (cond.getAsBoolean()) return true;
			Thread.sleep(100);
		}
		return cond.getAsBoolean();
	}

	@Test
	void packageInfoTriggerWritesLogAndStandBySkipsSecond() throws Exception {
		File tf = trigger("pi.json", "{\"actionClass\":\"zenvizo.trigger.PackageInfo\",\"parameter\":[\"name=zenvizo.trigger\",\"output=pi-out.json\"]}");
		File out = base.resolve("logs/pi-out.json").toFile();
		// Done once the output has content and the watcher has removed the trigger file.
		assertTrue(waitFor(() -> out.length() > 0 && !tf.exists(), 10000));
		String json = Files.readString(out.toPath());
		assertTrue(json.contains("\"name\" : \"zenvizo.trigger.Watcher\""), json);
		assertTrue(json.contains("\"description\" : \"First version\""), json);
		// same action within trigger.fire-delay: deleted without running
		File again = trigger("pi2.json", "{\"actionClass\":\"zenvizo.trigger.PackageInfo\",\"parameter\":[\"output=pi-again.json\"]}");
		assertTrue(waitFor(() -> !again.exists(), 5000));
		// The extra 0.5 s leaves time for any output that would come after the deletion.
		Thread.sleep(500);
		assertFalse(base.resolve("logs/pi-again.json").toFile().exists());
	}

	@Test
	void cpuInfoTriggerAppendsMonitorDump() throws Exception {
		trigger("cpu.json", "{\"actionClass\":\"zenvizo.trigger.CpuInfo\",\"parameter\":[\"cpuThreshold=0.5\"]}");
		File log = base.resolve("logs/monitor-dump.log").toFile();
		assertTrue(waitFor(() -> log.length() > 0, 10000));
		// The log must start with the marker, so this run wrote the first dump of a fresh log.
		assertTrue(Files.readString(log.toPath()).startsWith("MONITOR DUMP"));
	}

	@Test
	void unparsableFileStaysUntilExpired() throws Exception {
		File bad = trigger("bad.json", "{ this is not json at all }");
		File unknownProp = trigger("prop.json", "{\"actionClass\":\"zenvizo.trigger.CpuInfo\",\"unknown\":1}");
		File noClass = trigger("noclass.json", "{\"actionClass\":\"zenvizo.trigger.NoSuchAction\"}");
		// After 1 s none of the three is removed: a syntax error, an unknown property and an
		// unknown class all wait for expiry, within 8 s.
		Thread.sleep(1000);
		assertTrue(bad.exists() && unknownProp.exists() && noClass.exists());
		assertTrue(waitFor(() -> !bad.exists() && !unknownProp.exists() && !noClass.exists(), 8000));
	}

	@Test
	void refusedActionsAreDeletedWithoutRunning() throws Exception {
		File outside = trigger("outside.json", "{\"actionClass\":\"java.lang.String\"}");
		File notAction = trigger("tools.json", "{\"actionClass\":\"zenvizo.trigger.Tools\"}");
		File badParam = trigger("param.json", "{\"actionClass\":\"zenvizo.trigger.PackageInfo\",\"parameter\":[\"bogus=1\",\"output=never.json\"]}");
		// Unlike unparsable files these go at once: a class outside zenvizo.trigger, Tools, and a
		// PackageInfo with the unknown parameter bogus, whose never.json must not appear.
		assertTrue(waitFor(() -> !outside.exists() && !notAction.exists() && !badParam.exists(), 5000));
		assertFalse(base.resolve("logs/never.json").toFile().exists());
	}

	@Test
	void missingBaseLeavesWatcherStopped() throws Exception {
		// The first watcher must be running before it is stopped, so only the new one below is
		// live.
		assertTrue(waitFor(() -> watcher.running, 5000));
		stop();
		System.setProperty("zenvizo.base", base.resolve("missing/base").toString());
		PrintStream old = System.err;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Autoflush, so each println reaches bos before it is read.
		System.setErr(new PrintStream(bos, true));
		try {
			// the triggers folder can't be made or registered: the watcher says so and ends at once
			Watcher missing = new Watcher();
			missing.start();
			missing.join(3000);
		} finally {
			System.setErr(old);
		}
		assertTrue(bos.toString().contains("Trigger watcher system NOT started!"), bos.toString());
	}

	@Test
	void printVersionCommentFalseDropsVersionLists() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true));
		try {
			PackageInfo.main(new String[] { "zenvizo.trigger" });
		} finally {
			System.setOut(old);
		}
		String json = bos.toString();
		assertTrue(json.contains("\"name\" : \"zenvizo.trigger.CpuInfo\""), json);
		assertTrue(json.contains("\"lastVersionDate\" : \"17/03/2023\""), json);
		// Called with the package name alone, PackageInfo prints each class's name and last
		// version date, but no "version" key.
		assertFalse(json.contains("\"version\""), json);
	}

	@Test
	void toolsTemplates() throws Exception {
		String json = Tools.generateJson("zenvizo.trigger.CpuInfo");
		// The CpuInfo template lists four parameters at their defaults, and parseStrictly reads it
		// back into an ActionDefinition, so the template is a valid definition.
		for (String p : new String[] { "\"cpuThreshold=0.0\"", "\"debug=false\"", "\"fireDelay=0\"", "\"useThread=false\"" })
			assertTrue(json.contains(p), json);
		ActionDefinition ad = new ActionDefinition();
		zenvizo.util.JsonUtil.parseStrictly(json, ad);
		assertEquals(4, ad.getParameter().length);
		assertTrue(Tools.generateExternal().contains("<implementation>zenvizo.trigger.Watcher</implementation>"));
	}
}
