package com.ibm.tivoli.itcam.dc.mp;

/**
 * Totals of one method in the league table. Entries are created once and reused.
 */
public class MethodProfileData
{
	private int methodId;
	private Class methodClass;
	private long cpuTime; // in millisecond
	private long clockTime; // in millisecond
	private int hits;

	public void set(int methodId, Class methodClass, int cpuTime, int clockTime, int hits)
	{
		this.methodId = methodId;
		this.methodClass = methodClass;
		this.cpuTime = cpuTime;
		this.clockTime = clockTime;
		this.hits = hits;
	}

	// adds one call
	public void update(int cpuTime, int clockTime)
	{
		this.cpuTime += cpuTime;
		this.clockTime += clockTime;
		this.hits++;
	}

	public void reset()
	{
		set(0, null, 0, 0, 0);
	}

	public int getMethodId()
	{
		return this.methodId;
	}

	public Class getMethodClass()
	{
		return this.methodClass;
	}

	public long getCpuTime()
	{
		return this.cpuTime;
	}

	public long getClockTime()
	{
		return this.clockTime;
	}

	public int getHits()
	{
		return this.hits;
	}
}
