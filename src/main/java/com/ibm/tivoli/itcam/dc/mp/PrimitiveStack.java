package com.ibm.tivoli.itcam.dc.mp;

/**
 * The method stack of one thread, on arrays allocated once. Each frame holds the method, its
 * entry CPU and clock times, and the CPU and clock accumulated for it.
 */
public class PrimitiveStack
{
	private int top; // index of the top frame, -1 when empty
	private int[] methodIds;
	private Class[] methodClasses;
	private long[] cpuTimes;
	private long[] clockTimes;
	private long[] accumulatedCpu;
	private long[] accumulatedClock;

	public PrimitiveStack(int size)
	{
		this.top = -1;
		this.methodIds = new int[size];
		this.methodClasses = new Class[size];
		this.cpuTimes = new long[size];
		this.clockTimes = new long[size];
		this.accumulatedCpu = new long[size];
		this.accumulatedClock = new long[size];
	}

	// dropped when the stack is full
	public void push(int methodId, Class methodClass, long cpuTime, long clockTime)
	{
		if (this.top == this.methodIds.length - 1)
			return;

		this.top++;
		this.methodIds[this.top] = methodId;
		this.methodClasses[this.top] = methodClass;
		this.cpuTimes[this.top] = cpuTime;
		this.clockTimes[this.top] = clockTime;
		this.accumulatedCpu[this.top] = 0;
		this.accumulatedClock[this.top] = 0;
	}

	// -1 when empty
	public int getMethodId()
	{
		return this.top == -1 ? -1 : this.methodIds[this.top];
	}

	public long getRealCpu()
	{
		return this.cpuTimes[this.top];
	}

	public long getRealClock()
	{
		return this.clockTimes[this.top];
	}

	public long getAccumulatedCpu()
	{
		return this.accumulatedCpu[this.top];
	}

	public long getAccumulatedClock()
	{
		return this.accumulatedClock[this.top];
	}

	public void pop()
	{
		if (this.top == -1)
			return;

		this.methodClasses[this.top] = null;
		this.top--;
	}

	// adds to the frame now on top
	public void pushAccumulated(long cpu, long clock)
	{
		if (this.top == -1)
			return;

		this.accumulatedCpu[this.top] += cpu;
		this.accumulatedClock[this.top] += clock;
	}

	public boolean isEmpty()
	{
		return this.top == -1;
	}

	public void clear()
	{
		while (this.top != -1)
			pop();
	}
}
