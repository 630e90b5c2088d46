/*
 * Expects the 200 ms defaults when am.appserver names a server with no settings file: a nested
 * call of 150 ms is left out, while its 250 ms caller is recorded.
 */
package com.ibm.tivoli.itcam.dc.mp;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * No settings file: the field initialisers are in force (thresholds 200 ms).
 */
public class NoSettingsFileTest
{
	@Test
	public void profilesWithTheInitialisers()
	{
		System.setProperty("am.appserver", "noSuchServer");
		MethodProfileMgr mgr = MethodProfileMgr.getInstance();
		RecordingExporter exporter = new RecordingExporter();
		mgr.registerExporter(exporter);

		mgr.enter(1, 10, getClass(), 0, 0);
		mgr.enter(1, 11, getClass(), 0, 0);
		mgr.exit(1, 11, getClass(), 0, 150);
		mgr.exit(1, 10, getClass(), 0, 250);
		mgr.export();

		assertEquals(Arrays.asList("10:0/250x1"), exporter.records);
	}
}
