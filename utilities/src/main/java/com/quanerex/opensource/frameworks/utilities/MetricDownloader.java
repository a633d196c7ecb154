/*
 * Keeps one Metric per name in a concurrent map, each with 10 buckets over [0, 10000); compute
 * feeds it and the brief and full reports read it. A shared instance is available, and restart
 * zeroes every Metric while keeping the names. Once more than REGISTERS_MAX names are registered,
 * compute ignores all values, including those for names already present.
 */
package com.quanerex.opensource.frameworks.utilities;

import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MetricDownloader
{
	public static final MetricDownloader instance = new MetricDownloader();
	
	ConcurrentHashMap<String, Metric> map;
	final AtomicInteger registers = new AtomicInteger();
	final static int REGISTERS_MAX = 100000; 

	public MetricDownloader ()
	{
		// Initial capacity 10000, load factor 0.8, concurrency level 100.
		map = new ConcurrentHashMap<String, Metric>( 10000, 0.8f, 100 );
	}
	long dumpUmbral = 10000l;

	public long getDumpUmbral()
	{
		return dumpUmbral;
	}
	public void setDumpUmbral( long dumpUmbral )
	{
		this.dumpUmbral = dumpUmbral;
	}

	void compute( String desc, double value )
	{
		// The check runs before the lookup, so passing the limit stops updates to existing names
		// too.
		if( registers.get() > REGISTERS_MAX )
			return;
		Metric m = map.get( desc );

		if( m == null )
		{
			m = new Metric( 10, 0, 10000 );
			// If two threads add the same name at once, both use the Metric that won, and only the
			// winner increments registers.
			Metric registered = map.putIfAbsent( desc, m );
			if( registered != null )
				m = registered;
			else
				registers.incrementAndGet();
		}

		m.compute( value );
	}

	public static class Brief implements Comparable<Brief>
	{
		public String desc;
		double accum;
		long cant;
		double max;

		@Override
		public int compareTo( Brief o )
		{
			// Descending by accum; ties broken by desc so the TreeSet keeps every entry
			int c = Double.compare( o.accum, accum );
			if( c != 0 || desc == null || o.desc == null )
				return c;
			return desc.compareTo( o.desc );
		}
	}

	public String getBriefReport()
	{		
		// The TreeSet takes its ordering from Brief.compareTo, so the report lists the largest
		// accum first.
		TreeSet<Brief> tree =  new TreeSet<Brief>();

		for( String key : this.map.keySet() )
		{
			Metric m = map.get( key );
			Brief b = new Brief();
			b.desc = key;
			b.accum = m.accum;

			b.max = m.max;

			b.cant = m.totalEvents;
			tree.add( b );
		}

		StringBuffer buffer = new StringBuffer();
 
		if( registers.get() > REGISTERS_MAX )
			buffer.append("El maximo de registros fue excedido ["+REGISTERS_MAX+"]\n");

		buffer.append("DESC\tACCUM\tAVG\tCANT\tMAX\n");
		for( Brief b : tree )
			buffer.append( b.desc + "\t" + b.accum + "\t" + (b.accum / b.cant) + "\t" + b.cant + "\t" + b.max + "\n" );

		return buffer.toString();
	}

	public String getFullReport( String desc )
	{
		Metric m = map.get( desc );
		// desc must be a name already passed to compute, since map.get returns null otherwise.
		return m.plot( "Tiempo de " + desc, "ms" );
	}

	/**
	 * registers is not reset, so cleared names still count toward the limit.
	 */
	public void restart()
	{
		for( String key : map.keySet() )
		{
			Metric m = map.get( key );
			m.clear();
		}
	}

	public static void main( String[] args )
	{
		MetricDownloader m = MetricDownloader.instance;
		m.compute( "CAT1420-CPU", 4000 );
		m.compute( "CAT1420-TIME", 5000 );

		m.compute( "CAT1420-CPU", 3000 );
		m.compute( "CAT1420-TIME", 4000 );

		m.compute( "CAT1420-CPU", 8000 );
		m.compute( "CAT1420-TIME", 9000 );

		m.compute( "CAT1420-CPU", 500 );
		m.compute( "CAT1420-TIME", 800 );

		// CPU sums to 15500 and TIME to 18800, so TIME is listed first; the next report shows both
		// doubled, and the one after restart shows the first values again.
		System.out.println( m.getBriefReport() );

		m.compute( "CAT1420-CPU", 4000 );
		m.compute( "CAT1420-TIME", 5000 );

		m.compute( "CAT1420-CPU", 3000 );
		m.compute( "CAT1420-TIME", 4000 );

		m.compute( "CAT1420-CPU", 8000 );
		m.compute( "CAT1420-TIME", 9000 );

		m.compute( "CAT1420-CPU", 500 );
		m.compute( "CAT1420-TIME", 800 );

		System.out.println( m.getBriefReport() );
		
		System.out.println( m.getFullReport( "CAT1420-TIME" ) );
		
		m.restart();
		
		m.compute( "CAT1420-CPU", 4000 );
		m.compute( "CAT1420-TIME", 5000 );

		m.compute( "CAT1420-CPU", 3000 );
		m.compute( "CAT1420-TIME", 4000 );

		m.compute( "CAT1420-CPU", 8000 );
		m.compute( "CAT1420-TIME", 9000 );

		m.compute( "CAT1420-CPU", 500 );
		m.compute( "CAT1420-TIME", 800 );
		
		System.out.println( m.getBriefReport() );

	}

}
