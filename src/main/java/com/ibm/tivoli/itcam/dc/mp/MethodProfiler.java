package com.ibm.tivoli.itcam.dc.mp;

import com.ibm.tivoli.itcam.toolkit.util.logging.LogUtil;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

/**
 * Keeps two preallocated tables of per-method totals. One collects data while the other is being
 * exported, and export swaps them.
 */
public class MethodProfiler
{
	public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n"
		+ "\n(C) Copyright Examplesoft 2004 All Rights Reserved.\n"
		+ "\nUS Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n"
		+ "\n@(#)61   1.4   ppe.probe/src/java/com/cyanea/probe/l3trace/BcmRuntime.java, am_ppe.probe, claret, 20050113010003 1/10/05 15:54:27\n";

	public static final String MAINT = "@(#) PK43084";
	
	// Packages for logging
	public static final String MSGS_COMPONENT = "CYN.msg.datacollector";
	public static final String DATACOLLECTOR_MSGS = "com.ibm.tivoli.probe.resource.LogMessages";
	public static final IExtendedLogger MSG_LOGGER = LogUtil.getMessageLogger(MSGS_COMPONENT, DATACOLLECTOR_MSGS);

	// configurable parameters
	private int leagueTableSize;

	// depending parameters
	private int tableSize; // 10 * leagueTableSize

	private MPHash cMPHash; // contains a mapping from method Id to the
							// corresponding MPData objects currently
							// profiling.
	private MPHash eMPHash; // exporting

	// The current and the export tables, together with their hashes, are
	// swapped on each export.
	private MethodProfileData[] leagueTable; // hold data currently profiling,
											 // and the size equal to tableSize
	private MethodProfileData[] exportLeagueTable;
	private int mpDataPtr;
	private int exportSize;
	private Object mpDataPtrLock;

	public MethodProfiler(int leagueTableSize)
	{
		this.leagueTableSize = leagueTableSize;
		// For example, leagueTableSize 100 gives 1000 entries per table and 2000 objects in total.
		this.tableSize = 10 * this.leagueTableSize;
		this.cMPHash = new MPHash(this.tableSize);
		this.eMPHash = new MPHash(this.tableSize);
		this.leagueTable = new MethodProfileData[this.tableSize];
		this.exportLeagueTable = new MethodProfileData[this.tableSize];

		// All entries are created here, so profiling never allocates.
		for (int i = 0; i < this.tableSize; i++) {
			this.leagueTable[i] = new MethodProfileData();
			this.exportLeagueTable[i] = new MethodProfileData();
		}

		this.mpDataPtr = 0;
		this.mpDataPtrLock = new Object();
	}
	
	public int getExportSize()
	{
		return this.exportSize;
	}

	/**
	 * Adds to the method's existing entry or claims a new one. Once tableSize distinct methods are
	 * recorded, new methods are dropped until the next swap.
	 */
	public void profiling(int methodId, Class methodClass, int cpuTime, int clockTime)
	{
		MethodProfileData mpData;

		// Under the lock swap() takes, so the lookup, the update or claim and the hash entry all
		// use the same table, and two threads never claim two entries for one method.
		synchronized (this.mpDataPtrLock) {
			mpData = this.cMPHash.get(methodId);

			if (mpData != null)
				mpData.update(cpuTime, clockTime);
			else {
				mpData = this.getNextMPData();
				// table full; the error has already been logged
				if (mpData == null)
					return;
				mpData.set(methodId, methodClass, cpuTime, clockTime, 1);
				this.cMPHash.put(methodId, mpData);
			}
		}
	}

	public MethodProfileData[] getExportLeagueTable()
	{
		this.swap();
		return this.exportLeagueTable;
	}

	public void resetExportLeagueTable()
	{
		this.eMPHash.clear();
	}

	/**
	 * The arrays, the hashes, the pointer and exportSize are all swapped under the lock that
	 * profiling() holds.
	 */
	private void swap()
	{
		MethodProfileData[] tmp;
		MPHash tmpHash;

		synchronized (this.mpDataPtrLock) {
			tmp = this.leagueTable;
			tmpHash = this.cMPHash;
			this.leagueTable = this.exportLeagueTable;
			this.cMPHash = this.eMPHash;

			this.exportSize = this.mpDataPtr;
			this.mpDataPtr = 0;

			this.exportLeagueTable = tmp;
			this.eMPHash = tmpHash;
		}
	}

	private MethodProfileData getNextMPData()
	{
		MethodProfileData mpData = null;

		synchronized (this.mpDataPtrLock) {
			if (this.mpDataPtr >= this.tableSize) {
				MSG_LOGGER.message(LogLevel.ERROR, this, "getNextMPData","CYND1097E");
				return null;
			}
			// The increment happens under the lock, so each slot goes to exactly one caller.
			mpData = this.leagueTable[this.mpDataPtr++];
		}

		mpData.reset();
		return mpData;
	}
}
