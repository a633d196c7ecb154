/*
 * Accumulates samples into a fixed histogram of equal-width buckets over [from, to), plus the sum,
 * count, min and max. compute, clear and plot are synchronized on the instance, so samples and
 * reports from several threads do not interleave.
 */
package com.quanerex.opensource.frameworks.utilities;

public class Metric
{
	double max,min;
	int totalEvents,outOfRangeEvents;
	double accum = 0D;
	long []events;
	final int divisions;
	final double from,to,step;
	
	public Metric (int divisions, double from, double to)
	{
		this.divisions = divisions;
		this.from = from;
		this.to = to;
		
		this.step = ( to - from ) / divisions;
		events = new long[divisions];
	}
	
	/**
	 * With from 100 and step 10, 155 gives floor(55/10) = 5, while 200 and 99 give -1 because the
	 * range excludes its upper bound.
	 */
	private int getPartitionOf(double d)
	{				
		if( d >= to )
			return -1;
		
		if( d < from )
			return -1;
		
		return (int)Math.floor ( (d-from) / step );
	}
	public synchronized void compute( double d )
	{
		accum += d;
		
		// The first sample seeds min and max, so the zeroed starting values, or those left by
		// clear, never count.
		if (totalEvents == 0)
		{
			max = d;
			min = d;
		}
		
		max = Math.max ( max, d );
		min = Math.min ( min, d );
		totalEvents++;

		int position = getPartitionOf(d);
		
		if( position == -1 )	
			outOfRangeEvents++;
		else
			events[position]++;
	}
	
	public synchronized void clear()
	{
		this.outOfRangeEvents=0;
		this.totalEvents=0;
		this.max=0;
		this.min=0;
		this.accum=0;
		
		for(int i = 0; i < events.length; i++)
			events[i] = 0;
	}
	
	public synchronized String plot (String metric,String unit)
	{
		StringBuffer strBuff = new StringBuffer ();
		strBuff.append ("\n************************************************************");
		metric += " | ";
		strBuff.append ("\n" + metric + "Sampling ["+from+", "+to+"]"+unit+" samples:"+totalEvents+" Out Of Range Events:"+outOfRangeEvents);
		// With no samples, accum/totalEvents is 0.0/0 and prints as NaN.
		strBuff.append ("\n" + metric + "E(^x)="+(accum/totalEvents)+unit+" maxVal:" + max + unit + " minVal:"+min+unit);
		
		for( int i = 0; i < events.length; i++ )
		{
			double rFrom = from + i * step;
			double rTo = from + (i+1) * step;
			
			strBuff.append ("\n" + metric + "Events in ["+rFrom+unit+"; "+rTo+unit+") = "+events[i] + " P(E)= "+( totalEvents > 0? (double)events[i]/totalEvents : "imposible" ) );
		}

		strBuff.append ("\n************************************************************");

		return strBuff.toString(); 
	}

	public static void main( String[] args )
	{
		Metric e = new Metric( 10, 100, 200 );
		
		for (int i = 0; i<10000;i++)
		{
			// Integer division yields values 100 through 199, 100 of each, so each of the 10
			// buckets gets 1000.
			e.compute( 100 + i/100 );
		}
		
		System.out.println( e.plot("Cuadras", "mts" ) );
		
		Metric time = new Metric(10, 0, 1000  );
		time.compute(215);
		time.compute(225);
		
		System.out.println( time.plot("Tiempo de un req", "ms" ) );
	}
}
