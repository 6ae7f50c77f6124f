package ru.seltevo.bgbilling.kernel.container.ws.server;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Web service client of the server, built by Setup; keeps the Setup only.
 */
public class WSClient
{
	private final Setup setup;

	public WSClient(Setup setup)
	{
		this.setup = setup;
	}
}
