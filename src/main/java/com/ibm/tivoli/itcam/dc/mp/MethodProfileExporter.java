package com.ibm.tivoli.itcam.dc.mp;

/**
 * Receives the league table on each export: its first exportSize entries hold the methods
 * profiled since the last export.
 */
public interface MethodProfileExporter
{
	public void export(MethodProfileData[] mpDataArray, int exportSize);
}
