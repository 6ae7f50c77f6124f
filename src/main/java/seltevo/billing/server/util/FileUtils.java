package seltevo.billing.server.util;

import java.io.File;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * File checks of the server: module folders under modules.dir.path (default folder modules).
 */
public class FileUtils
{
	private static final FileUtils fileUtils = new FileUtils();

	public static FileUtils getFileUtils()
	{
		return fileUtils;
	}

	/**
	 * Returns null when the name has no path parts and &lt;modules.dir.path&gt;/&lt;name&gt; is a
	 * folder, else the error text saying which.
	 */
	public String normalize1(String moduleName)
	{
		if (moduleName == null || moduleName.trim().length() == 0)
		{
			return "Module name is empty";
		}
		if (moduleName.indexOf('/') >= 0 || moduleName.indexOf('\\') >= 0
			|| ".".equals(moduleName) || "..".equals(moduleName))
		{
			return "Module name has path parts: " + moduleName;
		}
		File dir = new File(Setup.getSetup().get("modules.dir.path", "modules"), moduleName);
		if (!dir.isDirectory())
		{
			return "Module folder not found: " + dir.getPath();
		}
		return null;
	}
}
