package com.ibm.tivoli.itcam.dc.level3;

/**
 * Stand-in for the host's view of one instrumented class and its methods.
 */
public interface IInstrumentedClass
{
	public String getName();

	public String getNameOfMethod(int methodId);

	// a JVM descriptor such as (ILjava/lang/String;)V
	public String getSignatureOfMethod(int methodId);
}
