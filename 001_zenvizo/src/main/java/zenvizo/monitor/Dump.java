/*
 * Writes a CPU and JVM health report to a log file. The report runs either on this daemon thread
 * or through a direct call to the static dump. triggerDump queues a threshold, and run takes one
 * request at a time and calls dump. dump gets per-thread CPU from Recorder, finds the deployed
 * processes under the apps folder, and adds the CPU of threads whose names match a process to that
 * process's ProcessCpu before handing everything to writeDump. writeDump rotates the log when it
 * grows past the configured size and appends process, thread, deadlock, load and memory sections,
 * cutting process and thread lines at the first one below the threshold percentage.
 */
package zenvizo.monitor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;

@ClassVersion(date=
{"17/03/2022", "25/05/2022", "04/05/2023"},
reason={"First version",
        "Catch NullPointerException on getThreadId() for the eventuality that the thread finished and also check the cpu is not negative. Applied cpu threshold on processes also.",
        "Added getThreadName() to have a meaningful thread name instead of Thread-169. Added getMaxLength() to process a multiplying factor."}) 
public class Dump extends Thread
{
static final String maxLengthProp = "monitor.dump.max-length";
static final String traceProp = "monitor.dump.trace";

// one a thread: the static dump() also runs on other threads, e.g. from the CpuInfo trigger
static final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy/MM/dd:HH:mm:ss.SSS"));

boolean running;

HashMap<Long, Long> lastCpuByThread;
long lastTotalCpu;

// Unbounded hand-off from triggerDump to run; each element is a one-slot array holding a Float
// threshold.
LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

static long lastDump;

public Dump()
{
  setName("MonitorDumpThread");
  setDaemon(true);
}

// Never blocks, because offer on an unbounded queue always succeeds, so a watcher thread returns
// at once and the dump runs later on this thread.
public void triggerDump(float threshold)
{
  Object[] pars = new Object[1];
  pars[0] = threshold;

  queue.offer(pars);
}

public void run()
{
  running = true;

  Object[] gotit = null;

  try
  {
    while (running)
    {
      // The poll timeout only bounds how long the loop waits before checking running again; an
      // empty poll does nothing.
      int sampleTime = 9000;

      try
      {
        gotit = queue.poll(sampleTime, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException e)
      {
        // do not repeat the previous request
        gotit = null;
      }

      if (isInterrupted()) return;

      if (gotit != null)
      {
        // Unboxes the Float stored by triggerDump; requests are served one after another, so two
        // queued dumps never run at once on this thread.
        float threshold = (Float)gotit[0];
        dump(threshold);
      }
    }
  }
  catch (Exception x)
  {
    x.printStackTrace();
  }
}

public static void dump(float threshold)
{
  boolean trace = "true".equals(DynamicConfigProperties.getProperty(traceProp));

  if (trace) System.err.println("MonitorDump start");

  try
  {
    ThreadMXBean mxbean = ManagementFactory.getThreadMXBean();

    // get the cpu associated to each thread
    ThreadsCpu thcpu = Recorder.getAllThreadsCpu(mxbean);
    
    // A zero total leaves nothing to compute thread percentages against, so no block is written to
    // the file.
    if (thcpu.getTotalCpu() == 0L)
    {
      System.err.println("MonitorDump total threads cpu is 0, skipping dump");
      
      return;
    }

    ArrayList<Entry<ThreadInfo, Long>> threadCpuList = thcpu.getThreadsCpuList();

    // retrieve deployed processes
    // attach resources cpu to each process
    long totalProcCpu = 0L;
    // Processes are the apps subfolders holding META-INF/process.xml; Recorder.clean receives this
    // list before any process CPU is read.
    String[] processes = getProcesses(trace);
    Recorder.clean(processes);

    for (String p : processes)
    {
      // get the process executions and avg cpu time
      ProcessCpu pc = Recorder.getProcessCpu(p);

      // The process's own execution CPU is recorded as a resource named after the process, so it
      // is listed beside its threads; zero is left out.
      long cpu = pc.getExecCpu();

      if (cpu != 0L)
        pc.addResourceCpu(p, cpu);

      // For process p = "orders" the three tests below match names such as "orders_1",
      // "pool-orders_2" and "cxf@host/orders"; they are tried in that order, so a thread is
      // counted at most once per process.
      String underscoreName = p + '_';
      String dashName = '-' + underscoreName;
      String slashName = '/' + p;
      String procPrefix = "PROC-";

      if (trace) System.err.println("MonitorDump add resources for " + p);

      for (int i=threadCpuList.size()-1; i>=0; i--)
      {
        ThreadInfo ti = threadCpuList.get(i).getKey();

        String name = ti.getThreadName();

        // PROC- and work-process threads are skipped
        if (name.startsWith(procPrefix) || name.startsWith("work-process"))
        {
          if (trace) System.err.println("\tMonitorDump skip thread " + name);

          continue;
        }

        long thisCpu = 0L;

        // p_
        if (name.startsWith(underscoreName))
        {
          try
          {
            // CPU time is read afresh from the MXBean, not taken from the snapshot; ThreadMXBean
            // returns -1 for a thread that has ended or when CPU timing is off, which the sign
            // test drops, and a NullPointerException is swallowed so the thread is skipped.
            thisCpu = mxbean.getThreadCpuTime(ti.getThreadId());

            if (thisCpu >= 0L)
            {
              pc.addResourceCpu(name, thisCpu);

              if (trace) System.err.println("\tMonitorDump add thread " + name);
            }
          }
          catch (NullPointerException e) {}
        }
        // -p_
        else if (name.contains(dashName))
        {
          try
          {
            thisCpu = mxbean.getThreadCpuTime(ti.getThreadId());

            if (thisCpu >= 0L)
            {
              pc.addResourceCpu(name, thisCpu);

              if (trace) System.err.println("\tMonitorDump add thread " + name);
            }
          }
          catch (NullPointerException e) {}
        }
        // cxf@.../p
        else if (name.startsWith("cxf@") && name.endsWith(slashName))
        {
          try
          {
            thisCpu = mxbean.getThreadCpuTime(ti.getThreadId());

            if (thisCpu >= 0L)
            {
              pc.addResourceCpu(name, thisCpu);

              if (trace) System.err.println("\tMonitorDump add thread " + name);
            }
          }
          catch (NullPointerException e) {}
        }
      }
        
      // totalProcCpu sums the totals of the deployed processes and is the denominator for every
      // process and resource percentage, separate from the thread total used for thread lines.
      totalProcCpu += pc.getTotal();
    }

    // sort processes and cumulated resources
    ArrayList<Entry<String, ProcessCpu>> procCpuList = Recorder.getAllProcessCpu();
    
    if (trace) System.err.println("MonitorDump processes cpu " + procCpuList);

    // append to the file
    writeDump(procCpuList, totalProcCpu, threadCpuList, thcpu.getTotalCpu(), threshold);

  }
  catch (Throwable x)
  {
    x.printStackTrace();
  }

}

private static void writeDump(ArrayList<Entry<String, ProcessCpu>> procCpuList, long totalProcCpu, 
                              ArrayList<Entry<ThreadInfo, Long>> threadCpuList, long totalCpu, 
                              float threshold)
throws IOException
{
  long maxLength = getMaxLength();

  String base = System.getProperty("zenvizo.base");

  StringBuilder sb = new StringBuilder();

  if (base != null)
  {
    sb = new StringBuilder(base);

    sb.append(File.separatorChar).append("logs");
    sb.append(File.separatorChar);
  }

  String dir = (base != null) ? sb.toString() : null;
  // With zenvizo.base unset, dir is null and the file resolves against the working directory;
  // otherwise the log lives in <base>/logs.
  File log = new File(dir, "monitor-dump.log");

  // Keeps a single backup: with max-length 10M and a 12 MB log, the old backup is deleted, the log
  // becomes monitor-dump.back and this dump starts a fresh monitor-dump.log. A limit of 0 disables
  // rotation.
  if ((maxLength > 0L) && log.exists() && (log.length() > maxLength))
  {
    File back = new File(dir, "monitor-dump.back");
    back.delete();
    log.renameTo(back);

    log = new File(dir, "monitor-dump.log");
  }

  // Append mode, so each dump adds a block after the earlier ones.
  PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(log, true)));

  int max = threadCpuList.size();

  // watch the format !
  out.printf("%-57.57s%s%n", "MONITOR DUMP", sdf.get().format(new Date()));

  out.printf("%-49.48s%-15s%-4s%4s%8s%n", "PROCESSES", "AVG EXEC TIME", "CPU", "(%)", "EXECS");

  // Walks from the last entry backward and stops for good at the first process with no CPU or
  // below threshold. Example: cpu 250 of totalProcCpu 1000 gives 25.00%, which ends the list when
  // the threshold is 30.
  for (int i=procCpuList.size()-1; i>=0; i--)
  {
    Entry<String, ProcessCpu> ent = procCpuList.get(i);

    ProcessCpu pc = ent.getValue();

    long cpu = pc.getTotal();

    if (cpu <= 0L)
    {
      if (cpu < 0L) System.err.println("WARNING monitor dump negative CPU " + pc);

      break;
    }

    double percent = cpu * 100.0/totalProcCpu;

    if (percent < threshold) break;

    // string, long, string, double, string, long
    out.printf("%-52.52s%7d%3s%7.2f%2s%9d%n", ent.getKey(), pc.getExecAverageTime(), "ms", percent, "%", pc.getExecutions());

    ArrayList<Entry<String, Long>> resCpu = pc.getResourcesCpu();

    // Resource lines get no threshold check and are also printed from the last entry backward.
    for (int j=resCpu.size()-1; j>=0; j--)
    {
      Entry<String, Long> cent = resCpu.get(j);

      percent = cent.getValue() * 100.0/totalProcCpu;

      out.printf("*   %-59.59s%6.2f%2s%n", cent.getKey(), percent, "%");
    }
  }

  out.println();

  // First pass finds the widest hex thread id so the ID column fits it; ids up to 0x1f4 give
  // tidSize 3.
  int tidSize = 0;

  for (int i=max-1; i>=0; i--)
  {
    Entry<ThreadInfo, Long> ent = threadCpuList.get(i);

    ThreadInfo ti = ent.getKey();

    String hextid = Long.toHexString(ti.getThreadId());

    if (hextid.length() > tidSize) tidSize = hextid.length();
  }

  sb = new StringBuilder("%");

  // With tidSize 3 this builds "%-4.3s%-68.67s%4s%4s%n" for the header and "%3.3s
  // %-68.68s%6.2f%2s%n" for rows, so both put the percentage column at position 72 whatever the id
  // width.
  sb.append('-').append(tidSize+1).append('.').append(tidSize).append('s');
  sb.append('%').append('-').append(71-tidSize).append('.').append(70-tidSize).append('s');
  sb.append("%4s%4s%n");

  String headForm = sb.toString();

  sb = new StringBuilder("%");

  sb.append(tidSize).append('.').append(tidSize).append("s ");
  sb.append('%').append('-').append(71-tidSize).append('.').append(71-tidSize).append('s');
  sb.append("%6.2f%2s%n");

  String valForm = sb.toString();

  out.printf(headForm, "ID", "THREADS", "CPU", "(%)");

  for (int i=max-1; i>=0; i--)
  {
    Entry<ThreadInfo, Long> ent = threadCpuList.get(i);

    ThreadInfo ti = ent.getKey();

    double cpu = ent.getValue().longValue();
    double percent = cpu * 100.0/totalCpu;

    // Same backward walk as for processes, but against the thread CPU total from Recorder.
    if (percent < threshold) break;

    String hextid = Long.toHexString(ti.getThreadId());

    out.printf(valForm, hextid, getThreadName(ti, 72-tidSize), percent, "%");
  }
  ThreadMXBean thmx = ManagementFactory.getThreadMXBean();

  out.println();
  out.printf("Thread count :%5s all,%5s daemon,%5s peak%n", thmx.getThreadCount(), thmx.getDaemonThreadCount(), thmx.getPeakThreadCount());

  // threads monitor deadlocks
  long[] dl = thmx.findMonitorDeadlockedThreads();

  if (dl != null)
  {
    out.println("Deadlocked Threads Waiting for Monitor :");

    for (int i=0; i<dl.length; i++)
    {
      // Integer.MAX_VALUE asks for the whole stack of each deadlocked thread.
      ThreadInfo ti = thmx.getThreadInfo(dl[i], Integer.MAX_VALUE);

      out.println("\t" + getThreadName(ti, 79) + ", BLOCKED by : " + ti.getLockOwnerName() + " at:");

      StackTraceElement[] ste = ti.getStackTrace();

      for (StackTraceElement one : ste)
        out.println("\t\t" + one);
    }
  }

  OperatingSystemMXBean osmx = ManagementFactory.getOperatingSystemMXBean();

  double load = osmx.getSystemLoadAverage();

  // negative when not available
  if (load > 0.0)
    out.printf("System Load Average %6.2f%n", load);

  MemoryMXBean memmx = ManagementFactory.getMemoryMXBean();

  MemoryUsage heap = memmx.getHeapMemoryUsage();
  MemoryUsage nonHeap = memmx.getNonHeapMemoryUsage();

  out.println();
  // Bytes are shown as rounded KB; getMax returns -1 when undefined, which rounds to 0 here.
  out.printf("Memory Heap    (KB) %7d init, %7d used, %8d commited, %8d max%n", Math.round(heap.getInit()/1024d), Math.round(heap.getUsed()/1024d),    Math.round(heap.getCommitted()/1024d), Math.round(heap.getMax()/1024d));
  out.printf("Memory NonHeap (KB) %7d init, %7d used, %8d commited, %8d max%n", Math.round(nonHeap.getInit()/1024d), Math.round(nonHeap.getUsed()/1024d), Math.round(nonHeap.getCommitted()/1024d), Math.round(nonHeap.getMax()/1024d));

  out.println();

  out.close();
}

private static String[] getProcesses(boolean trace)
{
  ArrayList<String> list = new ArrayList<String>();

  // <zenvizo.base>/apps/
  StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base", "."));
  sb.append(File.separatorChar).append("apps");

  File dir = new File(sb.toString());
  File[] procs = dir.listFiles();

  // no apps folder: no deployed process
  for (File proc : (procs != null) ? procs : new File[0])
  {
    // META-INF/process.xml
    sb = new StringBuilder(proc.getAbsolutePath());

    sb.append(File.separatorChar).append("META-INF");
    sb.append(File.separatorChar).append("process.xml");

    // Only folders containing META-INF/process.xml count, and the folder name becomes the process
    // name.
    if (new File(sb.toString()).exists())
      list.add(proc.getName());
  }

  if (trace) System.err.println("MonitorDump deployed processes " + list);

  return list.toArray(new String[list.size()]);
} 

// Parses a byte count with an optional binary suffix, case-insensitive: "10M" gives 10485760 and
// "512k" gives 524288. Absent, empty or unparsable values give 0, meaning no size limit.
private static long getMaxLength()
{
  long maxLength = 0; // unlimited

  String value = DynamicConfigProperties.getProperty(maxLengthProp);

  if ((value != null) && (value.length() > 0))
  {
    long mult = 1;

    int last = value.length() - 1;

    // Only the last character is checked, so "10MB" keeps multiplier 1, fails to parse and yields
    // 0.
    if ((value.charAt(last) == 'K') || (value.charAt(last) == 'k'))
    {
      mult = 1024L;
      value = value.substring(0, last);
    }
    else if ((value.charAt(last) == 'M') || (value.charAt(last) == 'm'))
    {
      mult = 1024L * 1024L;
      value = value.substring(0, last);
    }
    else if ((value.charAt(last) == 'G') || (value.charAt(last) == 'g'))
    {
      mult = 1024L * 1024L * 1024L;
      value = value.substring(0, last);
    }

    try
    {
      maxLength = Long.parseLong(value) * mult;
    }
    catch (Exception e) {}
  }

  return maxLength;
}

// Names not of the Thread-N form are only cut to size. For Thread-N, the first stack frame outside
// java., sun. and jdk. supplies a class name and the number is kept, so "Thread-169" running
// a.b.Worker becomes "a.b.Worker-169". If the thread is gone or none of the top 16 frames
// qualifies, the name stays as it is.
private static String getThreadName(ThreadInfo ti, int size)
{
  String tn = ti.getThreadName();

  if (!tn.startsWith("Thread-"))
  {
    if (tn.length() > size)
      tn = tn.substring(0, size);

    return tn;
  }

  ThreadMXBean mxbean = ManagementFactory.getThreadMXBean();

  ThreadInfo allTi = mxbean.getThreadInfo(ti.getThreadId(), 16);

  if (allTi == null) return tn;

  String id = tn.substring(tn.indexOf('-'));

  StackTraceElement[] elems = allTi.getStackTrace();

  for (StackTraceElement elem : elems)
  {
     String cn = elem.getClassName();

     if (cn.startsWith("java.")) continue;
     if (cn.startsWith("sun.")) continue;
     if (cn.startsWith("jdk.")) continue;

     tn = cn + id;

     if (tn.length() > size)
       tn = tn.substring(0, size);

     break;      
  }

  return tn;
}

// Clearing running and interrupting wakes the queue poll, so run can return without waiting out
// its timeout.
public void close()
{
  running = false;

  this.interrupt();
}

}
