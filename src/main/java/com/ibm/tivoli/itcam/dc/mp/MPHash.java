package com.ibm.tivoli.itcam.dc.mp;

import java.util.Arrays;

/**
 * Maps a method id to its MethodProfileData, for up to size entries, by linear probing on arrays
 * allocated once. Every method is synchronized, as many threads profile at once.
 */
public class MPHash
{
	private int size;
	private int count;
	private int[] keys;
	private MethodProfileData[] values; // null marks a free slot

	public MPHash(int size)
	{
		this.size = size;
		// twice the slots, so a probe always ends at a free one
		this.keys = new int[2 * size + 1];
		this.values = new MethodProfileData[2 * size + 1];
	}

	// the slot that holds key, or the free slot where it would go
	private int slot(int key)
	{
		int i = (key & 0x7fffffff) % this.keys.length;

		while (this.values[i] != null && this.keys[i] != key)
			i = (i + 1) % this.keys.length;

		return i;
	}

	public synchronized MethodProfileData get(int key)
	{
		return this.values[slot(key)];
	}

	// a new key is dropped once size entries are held
	public synchronized void put(int key, MethodProfileData value)
	{
		int i = slot(key);

		if (this.values[i] == null) {
			if (this.count == this.size)
				return;
			this.count++;
		}

		this.keys[i] = key;
		this.values[i] = value;
	}

	public synchronized void clear()
	{
		Arrays.fill(this.values, null);
		this.count = 0;
	}
}
