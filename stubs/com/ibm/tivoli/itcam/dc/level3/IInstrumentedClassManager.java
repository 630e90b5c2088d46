package com.ibm.tivoli.itcam.dc.level3;

/**
 * Stand-in for the host's registry of instrumented classes; the host that instruments classes
 * hands its own in through MethodProfileMgr.setClassManager().
 */
public interface IInstrumentedClassManager
{
	// null when the method id is unknown
	public IInstrumentedClass getInstrumentedClassForMethodId(int methodId, Class methodClass);
}
