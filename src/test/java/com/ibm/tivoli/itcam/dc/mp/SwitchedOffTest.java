/*
 * Expects that with the trace property false, enter, exit, exceptionOccur, startExporter and
 * export all return without the exporter ever being called.
 */
package com.ibm.tivoli.itcam.dc.mp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * methodentryexittrace=false: every call returns and nothing is exported.
 */
public class SwitchedOffTest
{
	@Test
	public void everyCallReturns()
	{
		System.setProperty("com.ibm.tivoli.itcam.toolkit.ai.methodentryexittrace", "false");
		MethodProfileMgr mgr = MethodProfileMgr.getInstance();
		RecordingExporter exporter = new RecordingExporter();

		mgr.registerExporter(exporter);
		mgr.startExporter(0);
		mgr.enter(1, 10, getClass(), 0, 0);
		mgr.exit(1, 10, getClass(), 0, 500);
		mgr.exceptionOccur(1);
		mgr.export();

		// The 500 ms call is over the 200 ms default, so no export shows tracing is off.
		assertEquals(0, exporter.calls);
	}
}
