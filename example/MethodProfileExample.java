import com.ibm.tivoli.itcam.dc.level3.IInstrumentedClass;
import com.ibm.tivoli.itcam.dc.level3.IInstrumentedClassManager;
import com.ibm.tivoli.itcam.dc.mp.MethodProfileMgr;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Does the host's part: hands in a class manager that knows this class's methods, runs them on
 * two threads wrapped as instrumented code is, then exports.
 */
public class MethodProfileExample implements IInstrumentedClassManager, IInstrumentedClass
{
	// indexed by method id
	static final String[] NAMES = { "", "handleOrder", "lookupPrice", "logLine", "failPayment" };
	static final String[] SIGNATURES = { "", "(I)V", "(Ljava/lang/String;)J",
			"(Ljava/lang/String;)V", "(I)V" };

	static final MethodProfileMgr mgr = MethodProfileMgr.getInstance();
	static final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

	public static void main(String[] args) throws InterruptedException
	{
		mgr.setClassManager(new MethodProfileExample());

		Thread[] workers = new Thread[2];
		for (int i = 0; i < workers.length; i++) {
			final int order = i;
			workers[i] = new Thread()
			{
				public void run()
				{
					handleOrder(order);
					try {
						failPayment(order);
					}
					catch (IllegalStateException e) {
						// reported by failPayment
					}
				}
			};
			workers[i].start();
		}
		for (int i = 0; i < workers.length; i++)
			workers[i].join();

		mgr.export();
	}

	// slow: it calls lookupPrice
	static void handleOrder(int order)
	{
		enter(1);
		lookupPrice("item" + order);
		logLine("order " + order + " done");
		exit(1);
	}

	// slow: it waits 120 ms
	static long lookupPrice(String item)
	{
		enter(2);
		try {
			Thread.sleep(120);
		}
		catch (InterruptedException e) {
			// the price is still known
		}
		exit(2);
		return item.length();
	}

	// fast: under the thresholds
	static void logLine(String line)
	{
		enter(3);
		System.out.println(line);
		exit(3);
	}

	// throws: the host reports it with exceptionOccur
	static void failPayment(int order)
	{
		enter(4);
		try {
			throw new IllegalStateException("payment " + order + " refused");
		}
		catch (IllegalStateException e) {
			mgr.exceptionOccur(threadId());
			throw e;
		}
	}

	static int threadId()
	{
		return (int) Thread.currentThread().getId();
	}

	static void enter(int methodId)
	{
		mgr.enter(threadId(), methodId, MethodProfileExample.class,
				threads.getCurrentThreadCpuTime(), System.currentTimeMillis());
	}

	static void exit(int methodId)
	{
		mgr.exit(threadId(), methodId, MethodProfileExample.class,
				threads.getCurrentThreadCpuTime(), System.currentTimeMillis());
	}

	public IInstrumentedClass getInstrumentedClassForMethodId(int methodId, Class methodClass)
	{
		return methodClass == MethodProfileExample.class ? this : null;
	}

	public String getName()
	{
		return MethodProfileExample.class.getName();
	}

	public String getNameOfMethod(int methodId)
	{
		return NAMES[methodId];
	}

	public String getSignatureOfMethod(int methodId)
	{
		return SIGNATURES[methodId];
	}
}
