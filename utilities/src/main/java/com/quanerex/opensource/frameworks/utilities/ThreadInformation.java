/*
 * Snapshots one thread's timing counters so that two snapshots can be subtracted to measure an
 * interval. It records wall-clock milliseconds, CPU and user time from the ThreadMXBean, and
 * blocked and waited counts and times from ThreadInfo. Typical use takes a snapshot before and
 * after some work and calls substract on the later one.
 */
package com.quanerex.opensource.frameworks.utilities;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

public class ThreadInformation
{
	long realTime;
	long cpuTime;
	long userTime;
	long blockedTime;
	long blockedCount;
	long waitedCount;
	long waitedTime;

	public static ThreadInformation getCurrentThreadInformation()
	{
		return getThreadInformation( Thread.currentThread() );
	}
	
	/**
	 * t must be alive, since getThreadInfo returns null for a thread that is not. CPU and user
	 * time stay 0 when thread CPU time measurement is disabled, and blocked and waited times are
	 * -1 unless contention monitoring is enabled.
	 */
	public static ThreadInformation getThreadInformation(Thread t)
	{
		long id = t.getId();
		ThreadInformation i = new ThreadInformation();
		i.realTime = System.currentTimeMillis();
		ThreadInfo ti = ManagementFactory.getThreadMXBean().getThreadInfo(id);
		if( ManagementFactory.getThreadMXBean().isThreadCpuTimeEnabled() )
		{
			i.cpuTime = ManagementFactory.getThreadMXBean().getThreadCpuTime(id);
			i.userTime = ManagementFactory.getThreadMXBean().getThreadUserTime(id);
		}
		i.blockedTime = ti.getBlockedTime();
		i.blockedCount = ti.getBlockedCount();
		i.waitedTime = ti.getWaitedTime();
		i.waitedCount = ti.getWaitedCount();
		return i;		
	}

	public long getRealTime()
	{
		return realTime;
	}

	public long getCpuTime()
	{
		return cpuTime;
	}

	public long getUserTime()
	{
		return userTime;
	}

	public long getBlockedTime()
	{
		return blockedTime;
	}

	public long getBlockedCount()
	{
		return blockedCount;
	}

	public long getWaitedCount()
	{
		return waitedCount;
	}

	public long getWaitedTime()
	{
		return waitedTime;
	}
	
	/**
	 * Subtracts field by field, this minus other; with other as the earlier snapshot, realTime
	 * values of 1500 and 1000 give an elapsed 500 ms.
	 */
	public ThreadInformation substract( ThreadInformation other )
	{
		ThreadInformation i = new ThreadInformation();
		i.realTime = this.realTime - other.realTime;
		i.cpuTime = this.cpuTime - other.cpuTime;
		i.userTime = this.userTime - other.userTime;
		i.blockedTime = this.blockedTime - other.blockedTime;
		i.blockedCount = this.blockedCount - other.blockedCount;
		i.waitedTime = this.waitedTime - other.waitedTime;
		i.waitedCount = this.waitedCount - other.waitedCount;
		return i;		
	}
	
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append("Real Time:[");buff.append( realTime );
		// CPU time is held in nanoseconds and printed in whole milliseconds, e.g. 2500000 becomes
		// 2; user time is printed in nanoseconds unchanged.
		buff.append("]\nCPU Time:[");buff.append(cpuTime/1000000);
		buff.append("]\nUser time:[");buff.append(userTime);
		buff.append("]\nBlocked Time:[");buff.append(blockedTime);
		buff.append("]\nBlocked Count:[");buff.append(blockedCount);
		buff.append("]\nWaited Time:[");buff.append(waitedTime);
		buff.append("]\nWaited Count:[");buff.append(waitedCount);
		buff.append("]");
		return buff.toString();
	}
	
	public static void main( String []args )
	{
		ThreadInformation t1 = ThreadInformation.getCurrentThreadInformation();
	
		// Busy loop of random length, up to about a billion iterations, to spend CPU time between
		// the two snapshots.
		long n = (long)(Math.random() * 1000000000);
		
		for( long i = 0; i < n; i++ )
		{
			long a = 20160L;
		}
		
		ThreadInformation t2 = ThreadInformation.getCurrentThreadInformation();
		ThreadInformation t3 = t2.substract( t1 );
		System.out.println("*********************************");
		System.out.println("Info for [" + n + "]");
		System.out.println( t3 );
	}
}
