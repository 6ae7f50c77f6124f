package ru.seltevo.bgbilling.kernel.container.ws.common;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Distribution of the server, built by Setup; keeps the Setup only.
 */
public class Distribution
{
	private final Setup setup;

	public Distribution(Setup setup)
	{
		this.setup = setup;
	}
}
