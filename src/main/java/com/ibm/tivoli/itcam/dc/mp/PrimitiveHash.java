package com.ibm.tivoli.itcam.dc.mp;

import java.util.Arrays;

/**
 * Maps a thread id to the index of its method stack, by linear probing on int arrays allocated
 * once. Every method is synchronized, as many threads enter and exit at once.
 */
public class PrimitiveHash
{
	private int count;
	private int[] keys;
	private int[] values; // -1 marks a free slot

	public PrimitiveHash(int size)
	{
		// ten slots per thread: room for the manager's five stacks per thread at half load
		this.keys = new int[10 * size + 1];
		this.values = new int[10 * size + 1];
		Arrays.fill(this.values, -1);
	}

	private int home(int key)
	{
		return (key & 0x7fffffff) % this.keys.length;
	}

	// the slot that holds key, or the free slot where it would go
	private int slot(int key)
	{
		int i = home(key);

		while (this.values[i] != -1 && this.keys[i] != key)
			i = (i + 1) % this.keys.length;

		return i;
	}

	// -1 when absent
	public synchronized int get(int key)
	{
		return this.values[slot(key)];
	}

	// a new key is dropped when one free slot is left, so probes still end
	public synchronized void put(int key, int value)
	{
		int i = slot(key);

		if (this.values[i] == -1) {
			if (this.count == this.keys.length - 1)
				return;
			this.count++;
		}

		this.keys[i] = key;
		this.values[i] = value;
	}

	// returns the value, -1 when absent
	public synchronized int remove(int key)
	{
		int i = slot(key);
		int value = this.values[i];
		int j;

		if (value == -1)
			return -1;

		this.values[i] = -1;
		this.count--;

		// move later keys of the run back into the gap, so their probes still reach them
		for (j = (i + 1) % this.keys.length; this.values[j] != -1; j = (j + 1) % this.keys.length) {
			int h = home(this.keys[j]);

			// h not cyclically within (i, j]: key j may fill the gap
			if (i <= j ? (h <= i || h > j) : (h <= i && h > j)) {
				this.keys[i] = this.keys[j];
				this.values[i] = this.values[j];
				this.values[j] = -1;
				i = j;
			}
		}

		return value;
	}
}
