package com.cyanea.probe;

/**
 * Stand-in for the data collector's runtime. Its link to the managing server's publish server is
 * replaced by one printed line per method profile record.
 */
public class ProbeSystem
{
	// minutes, from system property am.mp.samplingInterval, 10 when unset
	public static int getMPSamplingInterval()
	{
		return Integer.getInteger("am.mp.samplingInterval", 10).intValue();
	}

	public static void publishMethodProfile(int methodId, Class methodClass, long cpuTime,
			long clockTime, int hits)
	{
		System.out.println("publish server: method profile id=" + methodId + " class="
				+ (methodClass == null ? null : methodClass.getName()) + " cpu=" + cpuTime
				+ " ms clock=" + clockTime + " ms hits=" + hits);
	}
}
