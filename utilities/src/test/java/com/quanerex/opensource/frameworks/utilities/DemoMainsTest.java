/*
 * Runs the main methods of demo classes through printedBy and checks fixed phrases in what they
 * print. Each demo's output format and numbers are therefore part of the test.
 */
package com.quanerex.opensource.frameworks.utilities;

import static com.quanerex.opensource.frameworks.utilities.KeepAliveCheckTest.printedBy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoMainsTest
{
	@Test
	public void metricPutsAThousandSamplesInEveryBucket() throws Exception
	{
		String output = printedBy( Metric.class );
		// Splitting on the bucket line yields one piece more than the number of matches, so minus
		// one counts buckets: ten lines of 1000 events with P(E) 0.1, that is 1000 of 10000
		// samples.
		assertEquals( output, 10, output.split( "\\) = 1000 P\\(E\\)= 0.1\n" ).length - 1 );
		assertTrue( output, output.contains( "E(^x)=220.0ms maxVal:225.0ms minVal:215.0ms" ) );
	}

	@Test
	public void metricDownloaderListsTheLargestTotalFirst() throws Exception
	{
		String output = printedBy( MetricDownloader.class );
		// AVG is ACCUM over CANT (18800/4 = 4700 and 15500/4 = 3875), and the row with the larger
		// ACCUM comes first.
		assertTrue( output, output.contains( "DESC\tACCUM\tAVG\tCANT\tMAX\nCAT1420-TIME\t18800.0\t4700.0\t4\t9000.0\nCAT1420-CPU\t15500.0\t3875.0\t4\t8000.0\n" ) );
		assertTrue( output, output.contains( "Events in [4000.0ms; 5000.0ms) = 2 P(E)= 0.25" ) );
	}

	@Test
	public void regExMatchingMapTakesTheFirstWholeMatch() throws Exception
	{
		String output = printedBy( RegExMatchingMap.class );
		assertTrue( output, output.contains( "/MLA923842 is [default]" ) );
		assertTrue( output, output.contains( "/items/MLA923842 is [items]" ) );
		assertTrue( output, output.contains( "/items/MLA923842/questions/pending is [questions]" ) );
		assertTrue( output, output.contains( "MLA923842 is [items_massive]" ) );
	}

	@Test
	public void threadInformationPrintsTheSpanOfItsLoop() throws Exception
	{
		String output = printedBy( ThreadInformation.class );
		// (?s) lets the dot cross line breaks, so the three lines may sit anywhere in the output.
		assertTrue( output, output.matches( "(?s).*Info for \\[\\d+\\]\nReal Time:\\[\\d+\\]\nCPU Time:\\[\\d+\\].*" ) );
	}
}
