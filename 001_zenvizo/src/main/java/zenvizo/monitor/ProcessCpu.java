package zenvizo.monitor;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Map.Entry;

import zenvizo.util.ClassVersion;

// The cpu of one deployed process: its executions, recorded by the process engine, and the
// resources (threads) that a dump attaches to it.
@ClassVersion(date="17/12/2026", reason="First version")
public class ProcessCpu
{
String name;

// Nothing in this code records executions, so both stay 0 here.
long execCpu;
long executions;

ArrayList<Entry<String, Long>> resourcesCpu = new ArrayList<Entry<String, Long>>();

ProcessCpu(String name)
{
  this.name = name;
}

// Forgets the resources of the previous dump (thread cpu is cumulative, so each dump adds them
// anew).
synchronized void clearResources()
{
  resourcesCpu.clear();
}

public synchronized void addResourceCpu(String name, long cpu)
{
  resourcesCpu.add(new SimpleEntry<String, Long>(name, cpu));
}

// Sorted ascending by cpu.
public synchronized ArrayList<Entry<String, Long>> getResourcesCpu()
{
  ArrayList<Entry<String, Long>> list = new ArrayList<Entry<String, Long>>(resourcesCpu);

  list.sort(Entry.comparingByValue());

  return list;
}

// ns
public long getExecCpu()
{
  return execCpu;
}

// ms
public long getExecAverageTime()
{
  if (executions == 0L) return 0L;

  return execCpu / executions / 1000000L;
}

public long getExecutions()
{
  return executions;
}

// Dump adds the execution cpu as a resource under the process name, so the resources sum is the
// execution cpu plus the threads.
public synchronized long getTotal()
{
  long total = 0L;

  for (Entry<String, Long> ent : resourcesCpu)
    total += ent.getValue();

  return total;
}

public synchronized String toString()
{
  return name + " [total=" + getTotal() + ", execCpu=" + execCpu + ", executions=" + executions + ", resources=" + resourcesCpu + "]";
}

}
