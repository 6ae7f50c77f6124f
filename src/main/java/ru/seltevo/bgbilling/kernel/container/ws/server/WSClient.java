package ru.seltevo.bgbilling.kernel.container.ws.server;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Stand-in for the web service client of the larger server: built by Setup, it keeps the Setup only.
 */
public class WSClient
{
	private final Setup setup;

	public WSClient(Setup setup)
	{
		this.setup = setup;
	}
}
