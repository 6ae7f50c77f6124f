/*
 * Settings of one module, loaded into a fresh map that DefaultServerSetup.loadModuleSetup fills
 * through the inherited data field.
 */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.util.HashMap;

import ru.seltevo.common.Preferences;

/**
 * Настройки модуля moduleId из таблицы config.
 */
public class ModuleSetup
	extends Preferences
{
	public ModuleSetup(Connection con, int moduleId)
	{
		super(new HashMap<String, String>());
		DefaultServerSetup.loadModuleSetup(con, moduleId, data);
	}
}
