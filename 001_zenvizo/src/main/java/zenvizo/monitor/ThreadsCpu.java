package zenvizo.monitor;

import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Map.Entry;

import zenvizo.util.ClassVersion;

// The cpu of every live thread at one instant, as made by Recorder.getAllThreadsCpu().
@ClassVersion(date="17/12/2026", reason="First version")
public class ThreadsCpu
{
ArrayList<Entry<ThreadInfo, Long>> threadsCpuList;
long totalCpu;

ThreadsCpu(ArrayList<Entry<ThreadInfo, Long>> threadsCpuList, long totalCpu)
{
  this.threadsCpuList = threadsCpuList;
  this.totalCpu = totalCpu;
}

// Sorted ascending by cpu (ns): Dump walks it from the end.
public ArrayList<Entry<ThreadInfo, Long>> getThreadsCpuList()
{
  return threadsCpuList;
}

// The sum of the listed threads cpu (ns).
public long getTotalCpu()
{
  return totalCpu;
}

}
