/*
 * Watches the <zenvizo.base>/monitor folder and turns file events or quiet periods into dump
 * requests for a Dump thread it owns. The constructor creates the folder, the watch service and
 * the Dump. run starts that Dump and then loops, waiting up to the configured period for events.
 * It queues a dump when a file whose name starts with fire_dump is created or modified, or when a
 * period passes with no event and periodic dumps are on. On exit it cancels the key, closes the
 * watcher and stops the Dump; quit ends the loop from another thread, and main is an interactive
 * harness that can also stage a monitor deadlock.
 */
package zenvizo.monitor;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.concurrent.TimeUnit;

import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;

@ClassVersion(date=
{"17/03/2022", "19/05/2022", "03/05/2023"},
reason={"First version",
        "Added a minimum time interval between two consecutive triggers : monitor.dump.trigger-delay",
        "Added setDaemon() and running flag"}) 
public class TriggerWatcher extends Thread
{

public static final String triggerFileName = "fire_dump";

static final String periodProp = "monitor.dump.period";

static final String periodicProp = "monitor.dump.periodical";

static final String thresholdProp = "monitor.dump.cpu-threshold";

static final String triggerDelayProp = "monitor.dump.trigger-delay";

boolean periodic = false;

static WatchService watcher;
static WatchKey key;
static File triggerFile;

static Thread thisThread;

// Period in seconds; it is static and is kept when a later setting fails to parse.
static long timeout = 5;
// Minimum gap in milliseconds between manual triggers.
static long triggerDelay = 5000L;

// Time of the last queued dump; starting at 0 lets the first trigger through.
long lastDump;

Dump dump;

boolean running;

public TriggerWatcher()
{
  // create watch service
  String propertiesDir = System.getProperty("zenvizo.base") + File.separatorChar + "monitor";
  new File(propertiesDir).mkdir();

  triggerFile = new File(propertiesDir + File.separatorChar + triggerFileName);

  try
  {
    watcher = FileSystems.getDefault().newWatchService();
  }
  catch (Exception x)
  {
    x.printStackTrace();
    // On failure no Dump is created and watcher stays null, so run returns at once.
    return;
  }

  Path dirPath = Paths.get(propertiesDir);

  try
  {
    key = dirPath.register(watcher, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
  }
  catch (Exception x)
  {
    x.printStackTrace();
    try { watcher.close(); } catch (Exception e) {}
    watcher = null;
    return;
  }

  setName("MonitorDumpTriggerWatcher");
  setDaemon(true);

  // Held statically so quit can interrupt the running watcher.
  thisThread = this;
  
  dump = new Dump();
}

@SuppressWarnings("unchecked")
private static <T> WatchEvent<T> cast(WatchEvent<?> event)
{
  return (WatchEvent<T>)event;
}

public void run()
{
  // stop here
  if (watcher == null) return;

  running = true;

  dump.start();

  System.err.println("Resources monitoring system started!");

  WatchEvent.Kind kind = null;

  while (running)
  {
    try
    {
      try
      {
        String val = DynamicConfigProperties.getProperty(periodProp);

        timeout = Long.parseLong(val);
      }
      catch (Exception e) {}

      // The returned key is not used, and events are read from key below. An interrupt such as the
      // one quit sends restarts the loop so running is checked again.
      watcher.poll(timeout, TimeUnit.SECONDS);
    }
    catch (InterruptedException x)
    {
      continue;
    }

    Recorder.checkReset();

    String name = null;

    boolean periodic = "true".equals(DynamicConfigProperties.getProperty(periodicProp));

    List<WatchEvent<?>> events = key.pollEvents();

    // Only the first event on a fire_dump file is acted on before the loop breaks; a delete of
    // that file ends the scan without a dump, and OVERFLOW also stops it.
    if (events.size() != 0)
    {
      for (WatchEvent<?> event : events)
      {
        kind = event.kind();

        if (kind == StandardWatchEventKinds.OVERFLOW)
        {
          System.err.println("OVERFLOW");

          break;
        }

        // The filename is the context of the event.
        WatchEvent<Path> ev = cast(event);
        Path filePath = ev.context();

        name = filePath.toString();

        // not of interest
        if (!name.startsWith(triggerFileName))
        {
          continue;
        }

        if ((kind == ENTRY_MODIFY) || (kind == ENTRY_CREATE))
        {
          String sdelay = DynamicConfigProperties.getProperty(triggerDelayProp);

          try
          {
            triggerDelay = Long.parseLong(sdelay) * 1000L;
          }
          catch (Exception e) {}

          // With trigger-delay 5 the limit is 5000 ms, so touching the file 3 s after the last
          // queued dump is skipped.
          if ((System.currentTimeMillis() - lastDump) < triggerDelay)
          {
            System.err.println("Monitor dump skipped trigger-delay " + triggerDelay + " > " + (System.currentTimeMillis() - lastDump));
          }
          else
          {
            System.err.println("Monitor dump manually triggered (" + name + " " + kind + ")");

            triggerDump();
          }
        }

        break;
      }
    }
    // for periodic logging
    else if (periodic)
    {
      // Reached only when the whole wait produced no event, so any event in a period, even for
      // another file, suppresses that period's automatic dump.
      System.err.println("Monitor dump automatically triggered (" + timeout + "s)");
      
      triggerDump();
    }

    // reset the key
    key.reset();

    // exit loop if the key is not valid
    if (!key.isValid()) break;
  }

  // Releases the watch registration and then stops the Dump thread, which wakes from its queue
  // poll.
  if (watcher != null)
  {
    key.cancel();

    try
    {
      watcher.close();
    }
    catch (Exception e) {}
  }

  if (dump != null)
  {
    dump.close();

    dump = null;
  }
}

// Clears running before interrupting, so the continue taken after the interrupted poll leads to
// loop exit.
public void quit()
{
  running = false;
  
  if (thisThread != null)
  {
    thisThread.interrupt();
    thisThread = null;
  }
}

// A missing or unparsable cpu-threshold leaves 0.0, under which no line is cut by percentage;
// lastDump is stamped when the request is queued, not when the dump ends.
private void triggerDump()
{
  String slimit = DynamicConfigProperties.getProperty(thresholdProp);

  float threshold = 0.0f;

  try
  {
    threshold = Float.parseFloat(slimit);
  }
  catch (Exception e) {}

  dump.triggerDump(threshold);

  lastDump = System.currentTimeMillis();
}

// Each input line, "dl" included, queues a dump directly, with no trigger-delay check.
public static void main(String[] args) throws Exception
{
  boolean deadlocked = false;

  if ((args != null) && (args.length > 0) && ("deadlock".equals(args[0]) || "dl".equals(args[0])))
    deadlocked = deadlock(false);

  TriggerWatcher trigger = new TriggerWatcher();

  trigger.start();

  BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

  System.out.println("^D to exit!");

  System.out.println("If the deadlock simulation is active, ^C to exit!");

  System.out.print(getPrompt(deadlocked));
  System.out.flush();

  String line = null;
  while ((line = stdin.readLine()) != null)
  {
    // A second "dl" starts no new threads, because deadlock returns at once when already
    // deadlocked.
    if ("dl".equals(line)) deadlocked = deadlock(deadlocked);

    trigger.triggerDump();

    System.out.print(getPrompt(deadlocked));
    System.out.flush();
  }

  trigger.quit();
}

private static String getPrompt(boolean deadlocked)
{
  if (deadlocked) return "exit:^C>";

  return "exit:^D>";
}

// Thread 01 holds lock1 and then wants lock2, while Thread 02 holds lock2 and wants lock1. The 500
// ms sleeps let each take its first lock before asking for the second, so both block forever and
// appear in the dump's deadlock section. They are not daemon threads, so the process cannot end on
// ^D, hence the ^C prompt.
private static boolean deadlock(boolean deadlocked)
{
  if (deadlocked) return true;

  // simulate a deadlock
  final Object lock1 = new Object();
  final Object lock2 = new Object();

  Thread th = new Thread("Thread 00")
  {
    public void run()
    {
  
      // Thread 01
      Thread th01 = new Thread("Thread 01")
      {
        public void run()
        {
          synchronized (lock1)
          {
            System.out.println("1.1 Thread 01 got lock 1");

            try
            {
              Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
              System.out.println("Thread 01 InterruptedException occured");
            }

            System.out.println("1.2 Thread 01 waiting for lock 2");

            synchronized (lock2)
            {
              System.out.println("Thread 01 got lock 2");
            }
          }
        }
      };

      th01.start();

      // Thread 02
      Thread th02 = new Thread("Thread 02")
      {
        public void run()
        {
          synchronized (lock2)
          {
            System.out.println("2.1 Thread 02 got lock 2");

            try
            {
              Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
              System.out.println("Thread 02 InterruptedException occured");
            }
  
            System.out.println("2.2 Thread 02 waiting for lock 1");
  
            synchronized (lock1)
            {
              System.out.println("Thread 02 got lock 1");
            }
          }
        }
      };

      th02.start();
    }
  };

  th.start();

  return true;
}

}
