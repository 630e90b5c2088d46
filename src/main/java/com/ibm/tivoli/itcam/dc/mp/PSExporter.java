/*
 * Publishes this export's methods to the publish server through ProbeSystem, one call per method
 * with its id, class, CPU and clock totals and hits.
 */
package com.ibm.tivoli.itcam.dc.mp;

import com.cyanea.probe.ProbeSystem;

/**
 * Sends each exported method to the publish server.
 */
public class PSExporter implements MethodProfileExporter
{
	public void export(MethodProfileData[] mpDataArray, int exportSize)
	{
		MethodProfileData mpData;

		// Only the first exportSize entries belong to this export.
		for (int i = 0; i < exportSize; i++) {
			mpData = mpDataArray[i];
			ProbeSystem.publishMethodProfile(mpData.getMethodId(), mpData.getMethodClass(),
					mpData.getCpuTime(), mpData.getClockTime(), mpData.getHits());
		}
	}
}
