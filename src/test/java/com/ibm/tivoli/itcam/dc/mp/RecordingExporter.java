package com.ibm.tivoli.itcam.dc.mp;

import java.util.Vector;

/**
 * Keeps "id:cpu/clock xhits" of every entry it is handed, and the number of exports.
 */
class RecordingExporter implements MethodProfileExporter
{
	final Vector records = new Vector();
	int calls;

	public synchronized void export(MethodProfileData[] mpDataArray, int exportSize)
	{
		calls++;
		for (int i = 0; i < exportSize; i++)
			records.addElement(mpDataArray[i].getMethodId() + ":" + mpDataArray[i].getCpuTime() + "/"
					+ mpDataArray[i].getClockTime() + "x" + mpDataArray[i].getHits());
	}
}
