/*
 * Tests the monitor on a temporary base. Each test writes conf/dynamic.properties through props,
 * then either starts a TriggerWatcher and fires it with a file or calls Dump.dump directly, and
 * reads logs/monitor-dump.log back. dumps counts the dumps in that log, and waitFor polls every
 * 100 ms until a deadline. Worker threads burn a set amount of cpu and then wait on a latch, so
 * their cpu stays fixed while the dumps read it.
 */
package zenvizo.monitor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The monitor on a temporary zenvizo base, dumps read from logs/monitor-dump.log.
class MonitorTest
{
@TempDir
Path base;

/**
 * Static, so the stamp keeps rising across tests: each props call sets it 10 s past the previous
 * one, even when writes fall in the same second.
 */
static long stamp = System.currentTimeMillis();

void props(String props) throws Exception
{
  System.setProperty("zenvizo.base", base.toString());
  Files.createDirectories(base.resolve("apps"));
  Files.createDirectories(base.resolve("logs"));
  Files.createDirectories(base.resolve("conf"));
  // a new lastModified, so the rewritten file is read again
  Files.writeString(base.resolve("conf/dynamic.properties"), props).toFile().setLastModified(stamp += 10000L);
}

String read(String name)
{
  try
  {
    return Files.readString(base.resolve("logs").resolve(name));
  }
  catch (Exception e)
  {
    // A log not yet written reads as empty, so dumps() gives 0 instead of failing.
    return "";
  }
}

int dumps()
{
  // With limit -1 the trailing empty part is kept, so n markers always give n+1 parts: "" gives 0,
  // and a log with one MONITOR DUMP gives 1.
  return read("monitor-dump.log").split("MONITOR DUMP", -1).length - 1;
}

static boolean waitFor(BooleanSupplier cond, long ms) throws Exception
{
  long end = System.currentTimeMillis() + ms;

  while (!cond.getAsBoolean() && System.currentTimeMillis() < end)
    Thread.sleep(100);

  // The condition is checked once more after the deadline, so a result that arrives during the
  // last sleep still counts.
  return cond.getAsBoolean();
}

@Test
void touchFireDumpAppendsDumpOncePerTriggerDelay() throws Exception
{
  props("monitor.dump.period=1\nmonitor.dump.trigger-delay=60\n");

  TriggerWatcher tw = new TriggerWatcher();
  tw.start();

  try
  {
    Path fire = base.resolve("monitor/fire_dump");
    Files.writeString(fire, "1");
    assertTrue(waitFor(() -> dumps() == 1, 20000), read("monitor-dump.log"));
    String log = read("monitor-dump.log");
    assertTrue(log.contains("PROCESSES") && log.contains("THREADS") && log.contains("Thread count :") && log.contains("Memory Heap"), log);

    // within the trigger delay: skipped
    Files.writeString(fire, "2");
    assertFalse(waitFor(() -> dumps() > 1, 2500));

    // trigger-delay=0 lifts the wait, so the next write to fire_dump gives a second dump.
    props("monitor.dump.period=1\nmonitor.dump.trigger-delay=0\n");
    Files.writeString(fire, "3");
    assertTrue(waitFor(() -> dumps() > 1, 20000));
  }
  finally
  {
    tw.quit();
    tw.join(10000);
  }
  assertFalse(tw.isAlive());
}

static Thread worker(String name, long cpuNs, CountDownLatch ready, CountDownLatch stop)
{
  Thread t = new Thread(name)
  {
    public void run()
    {
      ThreadMXBean mx = ManagementFactory.getThreadMXBean();

      while (mx.getCurrentThreadCpuTime() < cpuNs);

      ready.countDown();

      try
      {
        stop.await();
      }
      catch (InterruptedException e) {}
    }
  };
  t.setDaemon(true);
  t.start();
  return t;
}

@Test
void deployedProcessesListTheirThreadsAboveThresholdAndLogRotates() throws Exception
{
  props("monitor.dump.max-length=100\n");
  for (String p : new String[] {"busy", "idle"})
  {
    Files.createDirectories(base.resolve("apps/" + p + "/META-INF"));
    Files.writeString(base.resolve("apps/" + p + "/META-INF/process.xml"), "<process/>");
  }
  // A folder with no META-INF/process.xml, which the dumps must not list.
  Files.createDirectories(base.resolve("apps/notdeployed"));

  CountDownLatch ready = new CountDownLatch(3), stop = new CountDownLatch(1);
  worker("busy_worker", 300000000L, ready, stop);
  worker("pool-busy_io", 1000000L, ready, stop);
  worker("cxf@8080/idle", 1000000L, ready, stop);

  try
  {
    ready.await();

    // Thresholds 0 then 10: the second dump, left alone in the log, shows busy_worker with its 300
    // ms but no trace of idle or its 1 ms thread.
    Dump.dump(0f);
    Dump.dump(10f);

    // the second dump found the log over 100 bytes and moved it to monitor-dump.back
    String all = read("monitor-dump.back");
    // processes, their resources and threads, highest cpu first
    assertTrue(all.matches("(?s).*\nbusy  .*\n\\*   busy_worker .*\n\\*   pool-busy_io .*\nidle  .*\n\\*   cxf@8080/idle .*\n *[0-9a-f]+ busy_worker .*\n *[0-9a-f]+ cxf@8080/idle .*"), all);
    assertFalse(all.contains("notdeployed"));

    String cut = read("monitor-dump.log");
    assertEquals(1, dumps());
    // each dump adds the thread once
    assertEquals(2, cut.split("\\*   busy_worker ").length, cut);
    assertFalse(cut.contains("idle"), cut);
    assertTrue(cut.matches("(?s).*THREADS +CPU \\(%\\)\n *[0-9a-f]+ .*"), cut);

    // undeployed: forgotten
    Files.delete(base.resolve("apps/busy/META-INF/process.xml"));
    // Once busy is forgotten, idle is the first row after EXECS.
    Dump.dump(0f);
    assertTrue(read("monitor-dump.log").contains("EXECS\nidle "), read("monitor-dump.log"));
  }
  finally
  {
    stop.countDown();
  }
}

@Test
void emptyMaxLengthMeansUnlimited() throws Exception
{
  props("monitor.dump.max-length=\n");
  Dump.dump(0f);
  Dump.dump(0f);
  assertEquals(2, dumps());
}

@Test
void deadlockIsListed() throws Exception
{
  props("");
  InputStream in = System.in;

  // the console's input ends after 1 s
  System.setIn(new InputStream()
  {
    public int read()
    {
      try
      {
        Thread.sleep(1000);
      }
      catch (InterruptedException e) {}

      return -1;
    }
  });

  // run from a daemon thread, so the deadlocked threads it starts are daemons too
  Thread console = new Thread(() ->
  {
    try
    {
      TriggerWatcher.main(new String[] {"dl"});
    }
    catch (Exception e) {}
  });
  console.setDaemon(true);
  console.start();
  console.join(10000);
  System.setIn(in);

  ThreadMXBean mx = ManagementFactory.getThreadMXBean();
  // findMonitorDeadlockedThreads returns null while no deadlock exists, so this waits up to 10 s
  // for the two threads to lock each other.
  assertTrue(waitFor(() -> mx.findMonitorDeadlockedThreads() != null, 10000));

  Dump.dump(0f);
  String log = read("monitor-dump.log");
  // Either thread may be named first, hence 0[12] on both sides.
  assertTrue(log.matches("(?s).*Deadlocked Threads Waiting for Monitor :\n\tThread 0[12], BLOCKED by : Thread 0[12] at:.*"), log);
}

}
