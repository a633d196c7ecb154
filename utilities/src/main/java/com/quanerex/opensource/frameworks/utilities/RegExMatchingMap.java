/*
 * Routes a string to a resource by trying regular expressions in the insertion order of the given
 * map and returning the resource of the first one that matches the whole string, or null when none
 * does. The patterns are compiled once in the constructor, so entries added afterwards through
 * getResources are never tried. Order decides priority, so a catch-all like "/.*" belongs last.
 */
package com.quanerex.opensource.frameworks.utilities;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Allows you to search throug a list of regex listed in a <keyRegEx, resource> Map <br>
 * It will return the resource associated to the first regEx that matches <br> 
 * <br>
 */
public class RegExMatchingMap<Resource>
{
	private LinkedHashMap<String, Resource> resources = new LinkedHashMap<String, Resource>();
	
	public LinkedHashMap<String, Resource> getResources()
	{
		return resources;
	}
	
	public LinkedHashMap<Pattern, Resource> getCompiledResources()
	{
		return compiledResources;
	}
	private LinkedHashMap<Pattern, Resource> compiledResources = new LinkedHashMap<Pattern, Resource>();
		
	public RegExMatchingMap( LinkedHashMap<String, Resource> resources )
	{
		this.resources = resources;
		
		// Pattern.compile throws PatternSyntaxException here for an invalid key.
		buildRegEx();
	}		
	
	private void buildRegEx()
	{
		for( String sRegEx : resources.keySet() )
		{
			Pattern pattern = Pattern.compile( sRegEx );
			Resource r = resources.get( sRegEx );
			compiledResources.put( pattern, r );
		}
	}
	
	public Resource getResourceFor( String expression )
	{
		for( Pattern pattern : compiledResources.keySet() )
		{
			// matches requires the whole input to match, unlike find.
			if( pattern.matcher( expression ).matches() )
			{
				return compiledResources.get( pattern );
			}
		}
		
		return null;
	}
	
	@Override
	public String toString()
	{
		StringBuffer strBuff = new StringBuffer();
		
		for( Map.Entry<String, Resource > e : this.resources.entrySet() )
		{
			String s = e.getKey();
			Resource r = e.getValue();
			strBuff.append( "[" + s + "]->[" + r.toString() + "]\n" );
		}
		
		return strBuff.toString();
	}
	
	public static void main(String[] args)
	{
		LinkedHashMap<String, String> m = new LinkedHashMap<String, String>();
		m.put( "/items/.ids.*", "items_massive");
		m.put( "/items/...\\d*/questions/.*", "questions");
		m.put( "/items/...\\d*", "items");
		m.put( "/.*", "default");
				
		// Expected results: "/MLA923842" gives default, "/items/MLA923842" gives items, the
		// questions path gives questions, and "/items/?ids=..." gives items_massive because ".ids"
		// matches "?ids".
		RegExMatchingMap<String> matchingMap = new RegExMatchingMap<String>( m );
		
		
		{	String s = "/MLA923842";
			System.out.println("Matching component for: " + s + " is [" + matchingMap.getResourceFor( s ) + "]" );}
		{	String s = "/items/MLA923842";
		    System.out.println("Matching component for: " + s + " is [" + matchingMap.getResourceFor( s ) + "]" );}
		{	String s = "/items/MLA923842/questions/pending";
		    System.out.println("Matching component for: " + s + " is [" + matchingMap.getResourceFor( s ) + "]" );}
		{	String s = "/items/?ids=MLA923842,MLA923842,MLA923842,MLA923842";
		    System.out.println("Matching component for: " + s + " is [" + matchingMap.getResourceFor( s ) + "]" );}
	}
}
