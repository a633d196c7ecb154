package com.quanerex.opensource.frameworks.utilities;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds a fixed number of resources, created by init() and lent out one at a time. A resource
 * given back that is no longer valid is destroyed and replaced by a new one.
 */
public abstract class FixedResourcePool<Resource>
{
	private String name;
	private int size = 1;
	private volatile boolean finishing = false;
	private final BlockingQueue<Resource> freeResources = new LinkedBlockingQueue<Resource>();

	protected abstract Resource createResource();

	protected abstract void destroyResource( Resource resource );

	protected abstract boolean isResourceValid( Resource resource );

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize( int size )
	{
		this.size = size;
	}

	public boolean isFinishing()
	{
		return finishing;
	}

	public void init()
	{
		for( int i = 0; i < size; i++ )
			pool( createResource() );
	}

	/**
	 * Waits until a resource is free.
	 */
	public Resource getResource() throws InterruptedException
	{
		return freeResources.take();
	}

	public void releaseResource( Resource resource )
	{
		if( !isResourceValid( resource ) )
		{
			destroyResource( resource );
			resource = createResource();
		}
		pool( resource );
	}

	public void destroy()
	{
		finishing = true;
		ArrayList<Resource> resources = new ArrayList<Resource>();
		freeResources.drainTo( resources );
		for( Resource resource : resources )
			destroyResource( resource );
	}

	// createResource() returns null once the pool is finishing
	private void pool( Resource resource )
	{
		if( resource != null )
			freeResources.add( resource );
	}
}
