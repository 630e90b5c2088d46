/*
 * Drives the MethodProfileMgr singleton with hand-made enter and exit calls, with CPU times in
 * nanoseconds and clock times in milliseconds. It checks what reaches a recording exporter, the
 * printed publish line and the CSV file. The manager and its stacks are shared by all tests, so
 * each test first drains what earlier tests left through one export and uses thread ids of its
 * own. The test class also acts as the host's class manager.
 */
package com.ibm.tivoli.itcam.dc.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.tivoli.itcam.dc.level3.IInstrumentedClass;
import com.ibm.tivoli.itcam.dc.level3.IInstrumentedClassManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs with the settings file in src/test/resources: thresholds 10 ms, 10 stacks, a table of 10
 * methods, FileExporter on. It is also the class manager, and knows method 90 only.
 */
public class MethodProfileMgrTest implements IInstrumentedClassManager, IInstrumentedClass
{
	static final MethodProfileMgr mgr = MethodProfileMgr.getInstance();
	static final RecordingExporter exporter = new RecordingExporter();
	static final Class C = MethodProfileMgrTest.class;

	/**
	 * Runs once, so the one static exporter is registered only once for all tests.
	 */
	@BeforeClass
	public static void register()
	{
		mgr.setClassManager(new MethodProfileMgrTest());
		mgr.registerExporter(exporter);
	}

	@Before
	public void drain()
	{
		// Exports whatever earlier tests left, then forgets it, so each test's assertions see only
		// its own records and export count.
		mgr.export();
		exporter.records.clear();
		exporter.calls = 0;
	}

	// one call of methodId on threadId, clockMs long
	static void profile(int threadId, int methodId, int clockMs)
	{
		// CPU stays 0, so only clockMs decides whether the 10 ms threshold is passed: 20 ms is
		// recorded, 5 ms would not be.
		mgr.enter(threadId, methodId, C, 0, 1000);
		mgr.exit(threadId, methodId, C, 0, 1000 + clockMs);
	}

	@Test
	public void profilesMethodsOverAThresholdAndExportsThem()
	{
		for (int i = 0; i < 2; i++) {
			// CPU is in nanoseconds: 30000000 is 30 ms, so method 11 adds 30 ms CPU and 5 ms clock
			// per round, 60/10 after two rounds.
			long cpu = i * 100000000L;
			long clock = i * 1000;
			mgr.enter(1, 10, C, cpu, clock);
			mgr.enter(1, 11, C, cpu, clock);
			mgr.exit(1, 11, C, cpu + 30000000, clock + 5); // over by CPU
			mgr.enter(1, 12, C, cpu + 30000000, clock + 5);
			// Method 12 takes 10 ms CPU and 10 ms clock and is absent from the expected records,
			// so reaching a threshold is not enough.
			mgr.exit(1, 12, C, cpu + 40000000, clock + 15); // equal to both thresholds
			mgr.exit(1, 10, C, cpu + 40000000, clock + 50); // over the file's threshold only
		}
		mgr.export();
		// Method 10 is expected with its whole time, 40 ms CPU and 50 ms clock per round, the time
		// of 11 and 12 included; 11, the first to exit, is listed first.
		assertEquals(Arrays.asList("11:60/10x2", "10:80/100x2"), exporter.records);

		mgr.export();
		// An export with nothing profiled since the last one is expected not to reach the
		// exporter, so calls stays 1.
		assertEquals(1, exporter.calls);
	}

	@Test
	public void psExporterPublishesEachEntry()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		profile(2, 20, 25);
		// System.out is captured only around the export, which prints ProbeSystem's publish line,
		// and restored in finally.
		System.setOut(new PrintStream(out, true));
		try {
			mgr.export();
		}
		finally {
			System.setOut(stdout);
		}
		// CPU 0 and clock 25 come from the profile call, clock 1000 to 1025.
		assertTrue(out.toString(), out.toString().contains("id=20 class=" + C.getName()
				+ " cpu=0 ms clock=25 ms hits=1"));
	}

	@Test
	public void fileExporterWritesACsvRow() throws Exception
	{
		// Cut to whole seconds, as lastModified may be kept at second precision, so the new file
		// still counts as written since the start.
		long start = System.currentTimeMillis() / 1000 * 1000;
		mgr.enter(3, 90, C, 0, 0);
		mgr.exit(3, 90, C, 30000000, 30);
		mgr.enter(3, 90, C, 0, 0);
		mgr.exit(3, 90, C, 50000000, 50);
		mgr.export();

		File[] files = new File("/tmp").listFiles();
		File newest = null;
		// Picks the newest methodAnalysis CSV in /tmp written since the test began.
		for (int i = 0; i < files.length; i++)
			if (files[i].getName().matches("methodAnalysis\\..*\\.csv") && files[i].lastModified() >= start
					&& (newest == null || files[i].lastModified() > newest.lastModified()))
				newest = files[i];
		// Calls of 30 and 50 ms give totals of 80 and averages of 40.0; the name joins the class
		// manager's class, method and signature, without the return type V.
		assertEquals("90,com.example.Shop.checkout(ILjava/lang/String;),40.0,80,40.0,80,2\n",
				new String(Files.readAllBytes(newest.toPath())));
	}

	@Test
	public void workerExportsUntilStopped() throws Exception
	{
		profile(4, 40, 20);
		// Interval 0; the loop waits up to 100 times 100 ms for the worker's first export.
		mgr.startExporter(0);
		for (int i = 0; i < 100 && exporter.calls == 0; i++)
			Thread.sleep(100);
		mgr.stopExporter();
		assertEquals(Arrays.asList("40:0/20x1"), exporter.records);
		assertEquals(0, mgr.getSamplingInterval());

		// Five spare slots, as enumerate drops threads beyond the array's length and the count can
		// grow meanwhile.
		Thread[] threads = new Thread[Thread.activeCount() + 5];
		for (int i = 0, n = Thread.enumerate(threads); i < n; i++) {
			// Each exporter worker must end within 5 seconds of stopExporter.
			if (threads[i] instanceof MethodProfileMgr.ExporterWorker) {
				threads[i].join(5000);
				assertFalse(threads[i].isAlive());
			}
		}
	}

	@Test
	public void exceptionOccurDropsTheFramesAndFreesTheStack()
	{
		// all ten stacks taken: thread 110 is not profiled
		for (int t = 100; t < 110; t++)
			mgr.enter(t, 50, C, 0, 0);
		// Threads 100 to 109 each hold one of the ten stacks, so thread 110 gets none and method
		// 51 is not recorded.
		profile(110, 51, 20);

		// Thread 100's frames are dropped, so the exit of 50 finds no frame and records nothing,
		// and its freed stack lets thread 110 record method 52.
		mgr.exceptionOccur(100);
		mgr.exit(100, 50, C, 0, 20);
		profile(110, 52, 20);
		// Frees the other nine stacks, so later tests can profile.
		for (int t = 101; t < 110; t++)
			mgr.exceptionOccur(t);

		mgr.export();
		assertEquals(Arrays.asList("52:0/20x1"), exporter.records);
	}

	@Test
	public void reconfigurationPausesProfiling()
	{
		mgr.enter(5, 60, C, 0, 0);
		// While reconfiguring, the exit of 60 and all of thread 6's calls are expected to leave no
		// record.
		mgr.reconfigurationInProgress();
		mgr.exit(5, 60, C, 0, 20);
		profile(6, 61, 20);
		mgr.reconfigurationComplete();
		mgr.export();
		assertEquals(0, exporter.calls);

		// After reconfigurationComplete, profiling is expected to record again.
		profile(5, 62, 20);
		mgr.export();
		assertEquals(Arrays.asList("62:0/20x1"), exporter.records);
	}

	@Test
	public void rulesOfTheStackAndTheTable()
	{
		// an exit that is not the top frame is ignored, and the stack is kept
		mgr.enter(7, 70, C, 0, 0);
		mgr.enter(7, 71, C, 0, 0);
		// 71 is on top, so this exit of 70 is ignored; 71 then exits at 20 ms and 70 at 30 ms.
		mgr.exit(7, 70, C, 0, 20);
		mgr.exit(7, 71, C, 0, 20);
		mgr.exit(7, 70, C, 0, 30);

		// the table holds ten methods: new ones are dropped, known ones still add up
		for (int m = 72; m < 80; m++)
			profile(8, m, 20);
		// Methods 70, 71 and 72 to 79 fill the ten places, so 80 is dropped while 70 adds 20 ms to
		// its 30: 50 over 2 hits, second after 71.
		profile(8, 80, 20);
		profile(8, 70, 20);

		mgr.export();
		assertEquals(10, exporter.records.size());
		assertEquals("70:0/50x2", exporter.records.elementAt(1));
		assertFalse(exporter.records.contains("80:0/20x1"));
	}

	@Test
	public void eachNewMethodReachesOneExportWhileSwapping() throws Exception
	{
		// two threads record 100000 new methods each while the tables are swapped
		final MethodProfiler profiler = new MethodProfiler(20000);
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			// Thread ids stay apart, 1 to 100000 and 1000001 to 1100000, and seen is sized to
			// cover the largest.
			final int base = t * 1000000;
			threads[t] = new Thread()
			{
				public void run()
				{
					for (int m = 1; m <= 100000; m++)
						profiler.profiling(base + m, C, 0, 20);
				}
			};
			threads[t].start();
		}

		boolean[] seen = new boolean[1100001];
		int entries = 0;
		int ids = 0;
		boolean running;
		do {
			// Liveness is read before draining, so one more drain follows the threads' end and
			// catches their last records.
			running = threads[0].isAlive() || threads[1].isAlive();
			MethodProfileData[] table = profiler.getExportLeagueTable();
			for (int i = 0, n = profiler.getExportSize(); i < n; i++, entries++)
				if (!seen[table[i].getMethodId()]) {
					seen[table[i].getMethodId()] = true;
					ids++;
				}
			profiler.resetExportLeagueTable();
		} while (running);

		// 200000 entries with 200000 distinct ids means no method was lost or exported twice.
		assertEquals(200000, entries);
		assertEquals(200000, ids);
	}

	public IInstrumentedClass getInstrumentedClassForMethodId(int methodId, Class methodClass)
	{
		// Only method 90 is known; any other id gives null.
		return methodId == 90 ? this : null;
	}

	public String getName()
	{
		// The class name the expected CSV row carries.
		return "com.example.Shop";
	}

	public String getNameOfMethod(int methodId)
	{
		return "checkout";
	}

	public String getSignatureOfMethod(int methodId)
	{
		return "(ILjava/lang/String;)V";
	}
}
