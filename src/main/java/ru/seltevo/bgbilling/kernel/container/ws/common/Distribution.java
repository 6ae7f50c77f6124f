package ru.seltevo.bgbilling.kernel.container.ws.common;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Stand-in for the distribution part of the larger server: built by Setup, it keeps the Setup only.
 */
public class Distribution
{
	private final Setup setup;

	public Distribution(Setup setup)
	{
		this.setup = setup;
	}
}
