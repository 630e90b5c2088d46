/*
 * Tracks each thread's chain of instrumented method calls and, when a call returns, measures its
 * CPU and clock time. Calls that go over either threshold are passed to MethodProfiler, which
 * gathers them until an export hands them to every registered exporter. threadHash maps a thread
 * id to a slot in threadStacks, and threadStackIndexes marks which slots are taken. Slots are
 * claimed round-robin under stackPtrLock and freed by exceptionOccur. The single instance is built
 * when the class loads, and loadProperties runs before any table is sized. While a reconfiguration
 * is flagged, enter() and exit() ignore their events.
 */
package com.ibm.tivoli.itcam.dc.mp;

import com.cyanea.probe.ProbeSystem;
import com.ibm.tivoli.itcam.dc.level3.IInstrumentedClass;
import com.ibm.tivoli.itcam.dc.level3.IInstrumentedClassManager;
import com.ibm.tivoli.itcam.toolkit.ai.bcm.bootstrap.BcmBootstrap;
import com.ibm.tivoli.itcam.toolkit.util.logging.LogUtil;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class MethodProfileMgr
{
	public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n"
		+ "\n(C) Copyright Examplesoft 2004,2009 All Rights Reserved.\n"
		+ "\nUS Government Users Restricted Rights - Use, duplication or\n"
		+ "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.\n"
		+ "\n@(#)67 1.17 ppe.probe/src/java/com/ibm/tivoli/itcam/dc/mp/MethodProfileMgr.java, am_ppe.probe, itcam61_fp5, 20090420_FP5 3/11/09 10:49:13\n";

	public static final String MAINT = "@(#) PK43084,PK64159,194366";

	// configurable parameters
	private String enableFileExporter = "no";
	/**
	 * Passed to MethodProfiler, which allocates ten entries per unit in each of its two tables;
	 * the value 10000 applies only when no properties file is read.
	 */
	private int leagueTableSize = 10000; // number of MPData
	/**
	 * Compared in exit() against the CPU delta after dividing it by 1,000,000; clockThreshold is
	 * compared with the raw clock difference.
	 */
	private int cpuThreshold = 200; // in millisecond
	private int clockThreshold = 200; // in millisecond
	private int printSleep = 10 * 60 * 1000; // in millisecond
	/**
	 * Copied from printSleep at the start of each worker sleep, so getSamplingInterval reports the
	 * sleep that last began, not an interval just passed to startExporter.
	 */
	private int actualSleep = printSleep; // in millisecond
	private int threadSize = 1000;

	// parameters depending on configurable parameters
	// larger, but fixed, number of stacks
	private int threadStackArraySize = threadSize * 5;
	/**
	 * Capacity of each per-thread PrimitiveStack.
	 */
	private int methodStackSize = 100;

	// variables
	private PrimitiveHash threadHash;
	/**
	 * 0 means the slot is free and 1 means it is claimed; getNextPrimitiveStack sets it and
	 * exceptionOccur clears it.
	 */
	private byte[] threadStackIndexes;
	private PrimitiveStack[] threadStacks;
	/**
	 * Starts at -1 so the first claim advances it to slot 0.
	 */
	private int stackPtr;
	private final Object stackPtrLock;

	// exporters
	private Vector exporters;

	private MethodProfiler methodProfiler;

	// worker thread for profiling
	private ExporterWorker worker = null;
	/**
	 * Set once in the constructor. While false, the hash, arrays, profiler and exporters stay
	 * null, which is why every entry point checks it first.
	 */
	private boolean isEnabled = false;

	private boolean unexpectedCallPrinted = false;
	
    /**
     * FileExporter uses this to turn method ids into names, so it must be set before a file export
     * runs.
     */
    private IInstrumentedClassManager classManager = null;

	// Packages for logging
	public static final String MSGS_COMPONENT = "CYN.msg.datacollector";
	public static final String TRACE_COMPONENT = "CYN.trc.datacollector";
	public static final String DATACOLLECTOR_MSGS = "com.ibm.tivoli.probe.resource.LogMessages";
	/**
	 * Declared above instance, so static initialization creates both loggers before the
	 * constructor uses them.
	 */
	public static final IExtendedLogger MSG_LOGGER = LogUtil.getMessageLogger(MSGS_COMPONENT, DATACOLLECTOR_MSGS);
	public static final IExtendedLogger TRC_LOGGER = LogUtil.getTraceLogger(TRACE_COMPONENT);

	// Set while a reconfiguration is running; no method profiling is done
	// meanwhile.
	private volatile boolean reconfigInProcess;

	private MethodProfileMgr()
	{
		// Runs first so that sizes read from the file, not the field defaults, size the structures
		// built below.
		loadProperties();

		stackPtr = -1;
		stackPtrLock = new Object();

		// initialize all data structures
		String enable = System.getProperty("com.ibm.tivoli.itcam.toolkit.ai.methodentryexittrace",
				"true");

		// Any value other than "true", in any case, leaves profiling off and nothing allocated.
		if (enable.equalsIgnoreCase("true")) {
			isEnabled = true;

			threadHash = new PrimitiveHash(threadSize);
			threadStackIndexes = new byte[threadStackArraySize];
			threadStacks = new PrimitiveStack[threadStackArraySize];

			for (int i = 0; i < threadStackArraySize; i++) {
				threadStacks[i] = new PrimitiveStack(methodStackSize);
			}

			methodProfiler = new MethodProfiler(leagueTableSize);

			// estimated memory use in bytes, logged in MB
			int estimatedSize = threadSize * 80 + threadStackArraySize + threadStackArraySize * 36 + leagueTableSize * 3300;
						
			try {
				// With the defaults (1000 threads, 5000 stacks, 10000 league entries) the estimate
				// is 80000 + 5000 + 180000 + 33000000 = 33265000, and integer division logs it as
				// 33.
				MSG_LOGGER.message(LogLevel.INFO, this, "MethodProfileMgr()", "CYND1098I", Integer
						.toString(estimatedSize / (1000 * 1000)));
			}
			catch (MissingResourceException mre) {
				TRC_LOGGER.exception(LogLevel.ERROR, MethodProfileMgr.class.getName(), 
						"MethodProfileMgr()", mre);
			}

			// initialize exporters
			exporters = new Vector();
			// isEnabled is already true at this point, as registerExporter requires. Exporters run
			// in registration order, so PSExporter always comes first.
			registerExporter(new PSExporter());
				if (enableFileExporter.equalsIgnoreCase("yes")) {
				registerExporter(new FileExporter());
			}

			// pattern used to extract the argument list from a method signature
			try {
				// Greedy match from the first "(" to the last ")". For a signature such as "(I)V"
				// the match is "(I)", which FileExporter appends to the method path.
				re = new RE("\\(.*\\)");
			}
			catch (RESyntaxException exn) {
				exn.printStackTrace();
			}
		}
	}

	private static final MethodProfileMgr instance = new MethodProfileMgr();

	public static MethodProfileMgr getInstance()
	{
		return instance;
	}

	/**
	 * Converts milliseconds to whole minutes, so 600000 gives 10.
	 */
	public int getSamplingInterval()
	{
		return actualSleep / 60000;
	}

    public void setClassManager(IInstrumentedClassManager manager) {
        classManager = manager;
    }

    public IInstrumentedClassManager getClassManager() {
        return classManager;
    }

	/**
	 * A thread with a stack gets a frame pushed. A new thread first claims a free slot, and if
	 * none is left the event is dropped.
	 */
	public void enter(int threadId, int methodId, Class methodClass,
			long cpuTime, long clockTime)
	{
		int stackIndex;

		if (!this.isEnabled) {
			this.unexpectedCallWarning("enter()");
			return;
		}

		if(!reconfigInProcess){
			// get a primitive stack for a given thread id
			stackIndex = this.threadHash.get(threadId);
			if (stackIndex != -1) {
				// push the method id onto the stack
				threadStacks[stackIndex].push(methodId, methodClass, cpuTime, clockTime);
		}
		else {
			// if it is -1, then there is no stack for this thread yet.
			stackIndex = this.getNextPrimitiveStack();
				if (stackIndex == -1)
					return;

				// Clears the slot because it may still hold frames left from before a
				// reconfiguration.
				threadStacks[stackIndex].clear();
				threadStacks[stackIndex].push(methodId, methodClass, cpuTime, clockTime);
			// The mapping is added only after the push, once the slot holds this call.
			this.threadHash.put(threadId, stackIndex);
		}
	}
	}

	/**
	 * Measures the call from its own frame, which must be on top of the thread's stack. The frame
	 * is popped and the values saved before the pop are handed back to the stack.
	 */
	public void exit(int threadId, int methodId, Class methodClass,
			long cpuTime, long clockTime)
	{
		int stackIndex;
		int deltaCpu;
		int deltaClock;
		long accumulatedCpu;
		long accumulatedClock;

		if (!this.isEnabled) {
			this.unexpectedCallWarning("exit()");
			return;
		}

		if(!reconfigInProcess){
			// get a primitive stack for a given thread id
			stackIndex = this.threadHash.get(threadId);
			// No stack means the call began before tracking did, so the event is ignored.
			if (stackIndex == -1) {
				TRC_LOGGER.log(LogLevel.INFO, this, "exit",
						"Cannot find the the method stack for class = "
								+ methodClass + " and method id = " + methodId
								+ " This may happen if MP was enabled during the middle"
								+ " of this one instance of method invocation.");
				return;
			}

			// The top frame belongs to another method; an error is logged and the stack is left
			// untouched.
			if (this.threadStacks[stackIndex].getMethodId() != methodId){
				MSG_LOGGER.message(LogLevel.ERROR, this, "exit","CYND1091E");
				return;
			}

			// For example, entry 5,000,000 and exit 255,000,000 give 250, which is above the
			// default threshold of 200.
			deltaCpu = (int) ((cpuTime - this.threadStacks[stackIndex]
					.getRealCpu()) / (1000 * 1000));
			deltaClock = (int) (clockTime - this.threadStacks[stackIndex]
					.getRealClock());

			// need to save this value because it gets cleared during pop()
			accumulatedCpu = this.threadStacks[stackIndex].getAccumulatedCpu();
			accumulatedClock = this.threadStacks[stackIndex]
					.getAccumulatedClock();

			this.threadStacks[stackIndex].pop();
			this.threadStacks[stackIndex].pushAccumulated(accumulatedCpu,
					accumulatedClock);

			// Only a strict excess of either time is profiled; a delta equal to its threshold is
			// not.
			if (deltaCpu > this.cpuThreshold
					|| deltaClock > this.clockThreshold) {
				this.methodProfiler.profiling(methodId, methodClass, deltaCpu,
						deltaClock);
			}

			// Once the outermost call returns, the slot is released so an idle thread holds none.
			if (this.threadStacks[stackIndex].isEmpty())
				this.exceptionOccur(threadId);
		}
	}

	/**
	 * Also called by exit() to release an emptied stack. It drops the thread mapping, clears the
	 * frames and marks the slot free.
	 */
	public void exceptionOccur(int threadId)
	{
		int stackIndex;
		if (!this.isEnabled) {
			this.unexpectedCallWarning("exceptionOccur()");
			return;
		}

		// When a thread throws an exception we need to clear out the stack
		// entries for that thread because we no longer correspond to the
		// current call chain.

		// get a primitive stack for a given thread id and put this back into
		// the available list
		stackIndex = this.threadHash.remove(threadId);

		if (stackIndex != -1) {
			this.threadStacks[stackIndex].clear();
			this.threadStackIndexes[stackIndex] = 0;
		}
	}

	/**
	 * Scans forward from the slot after the last one handed out, wrapping from the last slot to 0.
	 * It returns -1 once the pointer reaches the value it held when the call began.
	 */
	private int getNextPrimitiveStack()
	{
		int index;
		int currentIndex;

		if (!this.isEnabled) {
			this.unexpectedCallWarning("getNextPrimitiveStack()");
			return -1;
		}

		currentIndex = this.stackPtr;

		synchronized (stackPtrLock) {
			do {
				if (this.stackPtr == this.threadStackArraySize - 1)
					this.stackPtr = 0;
				else
					this.stackPtr++;

				if (currentIndex == this.stackPtr) {
					MSG_LOGGER.message(LogLevel.ERROR, this,
							"getNextPrimitiveStack", "CYND1093E");
					return -1;
				}
			} while (this.threadStackIndexes[this.stackPtr] != 0);

			index = this.stackPtr;
			// Marked inside the lock so two threads can never claim the same slot.
			this.threadStackIndexes[index] = 1;
		}

		return index;
	}

	public final void registerExporter(MethodProfileExporter exporter)
	{
		if (!this.isEnabled) {
			this.unexpectedCallWarning("rregisterExporter()");
			return;
		}

		this.exporters.addElement(exporter);
	}

	/**
	 * stopWorker only sets a flag, so the worker finishes its current sleep and one more export
	 * before it ends.
	 */
	public final synchronized void stopExporter()
	{
		if (this.worker == null)
			return;

		this.worker.stopWorker();
		this.worker = null;
	}

	/**
	 * The interval is in minutes. It updates printSleep even when a worker already runs, and that
	 * worker uses it from its next sleep.
	 */
	public final synchronized void startExporter(int interval)
	{
		if (!this.isEnabled) {
			this.unexpectedCallWarning("startExporter()");
			return;
		}

		this.printSleep = interval * 60 * 1000;

		if (this.worker != null)
			return;

		this.worker = new ExporterWorker(this);
		this.worker.start();
	}

	static class ExporterWorker extends Thread
	{
		private volatile boolean stop;
		private final MethodProfileMgr owner;

		public ExporterWorker(MethodProfileMgr owner)
		{
			this.owner = owner;
			stop = false;
		}

		public void stopWorker()
		{
			stop = true;
		}

		public void run()
		{
			while (!stop) {
				// sleep for some time.. then go and export
				try {
					// Copied each cycle so a new interval set by startExporter takes effect here.
					owner.actualSleep = owner.printSleep;
					Thread.sleep(owner.actualSleep);
				} catch (InterruptedException ex) {
					// ignore
				}

				owner.export();
			}
		}
	}

	/**
	 * Swaps the current and export tables, then passes the entries gathered since the last export
	 * to every exporter, in the order they were registered. Synchronized, so an export on demand
	 * and one from the worker never swap twice before the reset.
	 */
	public synchronized void export()
	{
		if (!this.isEnabled) {
			this.unexpectedCallWarning("export()");
			return;
		}

		// Swapping happens inside getExportLeagueTable, so it must come before getExportSize,
		// which reads the count taken by that swap.
		MethodProfileData[] mpData = this.methodProfiler.getExportLeagueTable();
		int exportSize = this.methodProfiler.getExportSize();

		// Nothing was claimed since the last swap, so the exporters are not called.
		if (exportSize == 0)
			return;

		for (int i = 0, n = this.exporters.size(); i < n; i++) {
			((MethodProfileExporter) this.exporters.elementAt(i)).export(
					mpData, exportSize);
		}

		// Clears the hash that will become the current one at the next swap, so profiling() claims
		// fresh entries instead of finding these exported ones.
		this.methodProfiler.resetExportLeagueTable();
	}

	private final void loadProperties()
	{
		String dcPropsFile;
		String runtimeDir;

		runtimeDir = BcmBootstrap.getBcmBootstrap().getRuntimeDirectoryName();

		// The path is the runtime directory plus three system properties, each of which must be
		// set, since trim() is called on them.
		dcPropsFile = runtimeDir.trim() + File.separator
				+ System.getProperty("appserver.platform").trim() + "."
				+ System.getProperty("am.nodename").trim() + "."
				+ System.getProperty("am.appserver").trim() + "."
				+ "datacollector.properties";

		FileInputStream istream = null;
		Properties props = new Properties();

		try {
			istream = new FileInputStream(dcPropsFile);
			props.load(istream);
		} catch (FileNotFoundException ex) {
			TRC_LOGGER.log(LogLevel.INFO, MethodProfileMgr.class.getName(), 
					"loadProperties()",
					"File to read " + dcPropsFile + ".");
			// On a missing or unreadable file the field defaults stay, including a 10000-entry
			// league table; a loaded file with a key missing gives 100 instead.
			return;
		} catch (IOException iex) {
			TRC_LOGGER.log(LogLevel.INFO, MethodProfileMgr.class.getName(), 
					"loadProperties()",
					"Can't load properties from " + dcPropsFile + ".");
			return;

		} finally {
			try {
				if(istream != null)
					istream.close();
			} catch (IOException ioex) {
				TRC_LOGGER.exception(LogLevel.ERROR, MethodProfileMgr.class.getName(), 
						"loadProperties()", ioex);
			}
		}

		this.enableFileExporter = props.getProperty("am.mp.fileExporter.enabled", "no");
		this.leagueTableSize = getIntegerProperty(props, "am.mp.leagueTableSize", 100);
		this.cpuThreshold = getIntegerProperty(props, "am.mp.cpuThreshold", 1);
		this.clockThreshold = getIntegerProperty(props, "am.mp.clockThreshold", 1);
		// The interval comes from ProbeSystem in minutes, not from the file, and is set only when
		// the file loaded.
		this.printSleep = ProbeSystem.getMPSamplingInterval()*60*1000;
		this.methodStackSize = getIntegerProperty(props, "am.mp.methodStackSize", 100);
		this.threadSize = getIntegerProperty(props, "am.mp.threadSize", 1000);
		// Recomputed because the field initializer derived it from the default threadSize before
		// this method ran.
		this.threadStackArraySize = this.threadSize * 5;
	}

	/**
	 * A missing key makes parseInt(null) throw NumberFormatException, so missing and non-numeric
	 * values both give defaultValue.
	 */
	private final int getIntegerProperty(Properties props, String name,
			int defaultValue)
	{
		String value;
		int intValue;

		try {
			value = props.getProperty(name);
			intValue = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			intValue = defaultValue;
		}

		return intValue;
	}

	// ---------------------------------------------------------------
	// No method profiling is done during a reconfiguration.
	// We need to clear the method stacks to avoid unwanted results.
	// ---------------------------------------------------------------

	public void reconfigurationInProgress()
	{
		// If method profiling isn't enabled , we don't need to worry about
		// reconfiguration.
		if (!isEnabled)
			return;

		// The flag is set before clearing so enter() and exit() stop touching the stacks. Thread
		// mappings and slot marks are kept, so each thread returns to its own emptied stack.
		this.reconfigInProcess = true;
		// Clearing of existing stacks is required as well to avoid wrong
		// results.
		for (int i = 0; i < this.threadStacks.length; i++) {
			if (threadStacks[i] != null)
				threadStacks[i].clear();
		}
	}

	private void unexpectedCallWarning(String nameMethod)
	{
		// The warning is logged only the first time any disabled entry point is called.
		if (!unexpectedCallPrinted) {
			TRC_LOGGER
					.log(LogLevel.WARN, MethodProfileMgr.class.getName(), 
							nameMethod, "L3 method EntryExit tracing is turned off.");
			unexpectedCallPrinted = true;
		}
	}

	public void reconfigurationComplete()
	{
		this.reconfigInProcess = false;
	}

	// ---------------------------------------------------------------

	class FileExporter implements MethodProfileExporter
	{

		/**
		 * Writes one CSV file per export under /tmp, named by timestamp. Each row holds the id,
		 * the class.method path with its argument list, then average and total CPU, average and
		 * total clock, and hits.
		 */
		public void export(MethodProfileData[] mpDataArray, int exportSize)
		{
			// create the file name
			SimpleDateFormat formatter = new SimpleDateFormat(
					"MM.dd.yyyy.hh.mm.ss");
			Date currentTime = new Date();
			String dateString = formatter.format(currentTime);

			File file = new File("/tmp/methodAnalysis." + dateString + ".csv");
			FileWriter fileWriter = null;
			try {
				fileWriter = new FileWriter(file);
			} catch (IOException ex) {
				System.out.println("Unable to create file in /tmp");
				ex.printStackTrace();
			}

			if (fileWriter == null)
				return;

			String methodSig = null;
			String methodPath = null;
			IInstrumentedClass instrumentedClass = null;

			MethodProfileData mpData = null;
			
				try {
				for (int i = 0; i < exportSize; i++) {
					mpData = mpDataArray[i];

					// Entries with method id 0 are skipped, as are ids the class manager cannot
					// resolve.
					if (mpData.getMethodId() != 0) {
						// get the method path, i.e. classname.methodname
                        instrumentedClass = classManager
                                .getInstrumentedClassForMethodId(mpData.getMethodId(),
                                        mpData.getMethodClass());
                        if (instrumentedClass != null) {
                            methodSig = instrumentedClass
                                    .getSignatureOfMethod(mpData.getMethodId());
							// getParen(0) is the whole match; if the signature does not match,
							// nothing is appended.
							methodPath = instrumentedClass.getName()
									+ "."
                                    + instrumentedClass
											.getNameOfMethod(mpData.getMethodId())
									+ (re.match(methodSig) ? re.getParen(0) : "");
							// write the record out
							try {
								fileWriter.write(mpData.getMethodId()
										+ "," + methodPath
										+ ","
										+ (float) (mpData.getCpuTime() / mpData
												.getHits())
										+ "," + mpData.getCpuTime() + ","
										+ (float) (mpData.getClockTime() / mpData
												.getHits())
										+ "," + mpData.getClockTime() + ","
										+ mpData.getHits() + "\n");
								// Flushed after each record so rows written so far reach the file
								// even if a later write fails.
								fileWriter.flush();

							} catch (IOException ex) {
								System.out
										.println("Unable to write the file: "
												+ fileWriter.toString());
								ex.printStackTrace();

							}
						}
					}
				}
			} finally {
				try {
					if (fileWriter != null)
						fileWriter.close();
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Has no initializer, so static initialization, which runs after instance is built, does not
	 * overwrite the pattern set by the constructor.
	 */
	static RE re;
}
