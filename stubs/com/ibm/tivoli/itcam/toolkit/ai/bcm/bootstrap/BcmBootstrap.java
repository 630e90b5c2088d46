package com.ibm.tivoli.itcam.toolkit.ai.bcm.bootstrap;

/**
 * Stand-in for the host's bootstrap; it tells the runtime directory only: system property
 * com.ibm.tivoli.itcam.toolkit.ai.runtimedir, else the working directory.
 */
public class BcmBootstrap
{
	private static final BcmBootstrap bootstrap = new BcmBootstrap();

	public static BcmBootstrap getBcmBootstrap()
	{
		return bootstrap;
	}

	public String getRuntimeDirectoryName()
	{
		return System.getProperty("com.ibm.tivoli.itcam.toolkit.ai.runtimedir",
				System.getProperty("user.dir"));
	}
}
