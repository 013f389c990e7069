package zenvizo.monitor;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.time.LocalDate;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map.Entry;

import zenvizo.util.ClassVersion;

// The cpu records of the deployed processes, kept for the day, and the cpu of the threads.
@ClassVersion(date="17/12/2026", reason="First version")
public class Recorder
{
static HashMap<String, ProcessCpu> processCpu = new HashMap<String, ProcessCpu>();

static LocalDate lastReset = LocalDate.now();

// Threads that ended or report -1 (no cpu timing) are left out.
public static ThreadsCpu getAllThreadsCpu(ThreadMXBean mxbean)
{
  ArrayList<Entry<ThreadInfo, Long>> list = new ArrayList<Entry<ThreadInfo, Long>>();
  long total = 0L;

  for (ThreadInfo ti : mxbean.getThreadInfo(mxbean.getAllThreadIds()))
  {
    if (ti == null) continue;

    long cpu = mxbean.getThreadCpuTime(ti.getThreadId());

    if (cpu < 0L) continue;

    list.add(new SimpleEntry<ThreadInfo, Long>(ti, cpu));
    total += cpu;
  }

  list.sort(Entry.comparingByValue());

  return new ThreadsCpu(list, total);
}

// Forgets the processes that are no longer deployed.
public static synchronized void clean(String[] processes)
{
  processCpu.keySet().retainAll(Arrays.asList(processes));
}

// Made on first use; the resources of the previous dump are dropped, so this dump adds each
// thread once.
public static synchronized ProcessCpu getProcessCpu(String name)
{
  ProcessCpu pc = processCpu.computeIfAbsent(name, ProcessCpu::new);

  pc.clearResources();

  return pc;
}

// Sorted ascending by getTotal().
public static synchronized ArrayList<Entry<String, ProcessCpu>> getAllProcessCpu()
{
  ArrayList<Entry<String, ProcessCpu>> list = new ArrayList<Entry<String, ProcessCpu>>();

  for (Entry<String, ProcessCpu> ent : processCpu.entrySet())
    list.add(new SimpleEntry<String, ProcessCpu>(ent.getKey(), ent.getValue()));

  list.sort((a, b) -> Long.compare(a.getValue().getTotal(), b.getValue().getTotal()));

  return list;
}

// New records each day.
public static synchronized void checkReset()
{
  LocalDate today = LocalDate.now();

  if (today.equals(lastReset)) return;

  processCpu.clear();
  lastReset = today;
}

}
