/*
 * Holds server-wide settings on top of DefaultServerSetup: per-module ModuleSetup objects and
 * Config objects cached by module id and class. The constructor's order matters. JNDI and the
 * message broker start first, then init opens the pool and loads module 0 settings into data, and
 * only then are Distribution and WSClient given this instance. Last, a listener is added that
 * reloads settings on ModuleConfigModifiedEvent. A module reload drops that module's caches so the
 * next access rebuilds them. A reload of mid 0 rereads the bundle and database, swaps in the data,
 * resets the configs for module 0, restamps initDate, fires a "reload" action event and reloads
 * the XSL templates.
 */
package ru.seltevo.bgbilling.server.util;

import seltevo.billing.server.util.Config;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.bgbilling.kernel.container.ws.common.Distribution;
import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class Setup
	extends DefaultServerSetup
{
	private static final Logger log = Logger.getLogger( Setup.class );
	private final ConcurrentHashMap<Integer, Map<Class<?>, Config>> configMap = new ConcurrentHashMap<Integer, Map<Class<?>, Config>>();
	private final ConcurrentHashMap<Integer, ModuleSetup> moduleSetupMap = new ConcurrentHashMap<Integer, ModuleSetup>();
	
	private final Distribution distribution;
	private final WSClient wsClient;
	private Date initDate = new Date();
	private final Preferences bundlePreferences;

	public Setup(String bundleName)
	{
		super(bundleName);
		// The map is copied before init runs, so changes that init or a later reload makes to data
		// do not reach these preferences.
		this.bundlePreferences = new Preferences(new HashMap<String, String>(data));
		//инициализация JNDI
		initJNDI();
		//инициализация брокера сообщений
		initMQ();
		//инициализация пула соединений и общих параметров
		init();
		distribution = new Distribution(this);
		wsClient = new WSClient(this);
		addReloadListener();
	}
	public Preferences getBundlePreferences()
	{
		return bundlePreferences;
	}

	public Date getInitDate()
	{
		return initDate;
	}
	/**
	 * Failures while registering are logged rather than thrown, so construction still completes,
	 * but without automatic reloads.
	 */
	private void addReloadListener()
	{
		try
		{
			EventProcessor.getInstance().addListener(new EventListener<ModuleConfigModifiedEvent>()
			{
				@Override
				public void notify(ModuleConfigModifiedEvent e, EventListenerContext ctx)
				{
					log.info("Reload config, mid = "+e.getModuleId());
					// Each event borrows its own pool connection and returns it in finally, even
					// when reloadConfig throws.
					Connection con = getDBConnectionFromPool();
					try
					{
						reloadConfig(con, e.getModuleId());
					}
					catch(Exception ex)
					{
						log.error(ex.getMessage(), ex);
					}
					finally
					{
						ServerUtils.closeConnection(con);
					}
				}
			}, ModuleConfigModifiedEvent.class);
		}
		catch(Throwable e)
		{
			log.error(e.getMessage(), e);
		}
	}
	public Distribution getDistribution()
	{
		return distribution;
	}
	public WSClient getWSClient()
	{
		return wsClient;
	}
	private void init()
	{
		// When the pool cannot be set up, no module 0 settings are loaded and no trash pools are
		// initialised; the constructor still goes on.
		if (initConnectionPool())
		{
			Connection con = getDBConnectionFromPool();
			try
			{
				loadModuleSetup(con, 0, data);
			}
			finally
			{
				ServerUtils.closeConnection(con);
			}

			initTrashPoolsAndCreateTableOptions();
		}
	}
	/**
	 * Every Config class must declare a constructor taking (int, ParameterMap, Setup); getConfig
	 * calls it with mid, getModuleSetup(mid) and this.
	 */
	private static final Class<?>[] configConstructorParameterTypes = new Class[] { int.class, ParameterMap.class, Setup.class };
	/**
	* Возвращает (с кэшированием) конфиг класса clazz для модуля mid.
	* @param mid
	* @param clazz
	* @return
	*/
	@SuppressWarnings("unchecked")
	public final <K extends Config> K getConfig(final int mid, final Class<K> clazz)
	{
		Map<Class<?>, Config> map = configMap.get(mid);
		if (map == null)
		{
			map = new ConcurrentHashMap<Class<?>, Config>(8);
			configMap.put(mid, map);
		}
		// On a cache miss the config is built by reflection. If construction fails, the error is
		// printed, nothing is cached and null is returned, so the next call tries again. For mid 0
		// or below, getModuleSetup gives null, so the constructor receives a null ParameterMap.
		K result = (K) map.get(clazz);
		if (result == null)
		{
			try
			{
				Constructor<K> constr = (Constructor<K>) clazz.getConstructor(configConstructorParameterTypes);
				if ((clazz.getModifiers() & Modifier.PUBLIC) == 0)
					constr.setAccessible(true);
				result = constr.newInstance(mid, getModuleSetup(mid), this);
				map.put(clazz, result);
			}
			catch (InvocationTargetException e)
			{
				System.err.println("InvocationTargetException caused by:");
				e.getCause().printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	public ModuleSetup getModuleSetup(Integer moduleId)
	{
		ModuleSetup moduleSetup;

		// Only positive ids are loaded and cached; 0 or a negative id yields null. A failed load
		// is printed, leaves nothing cached and returns null.
		if (moduleId > 0)
		{
			moduleSetup = moduleSetupMap.get(moduleId);
			if (moduleSetup == null)
			{
				log.info("Load config for mid="+moduleId);

				Connection con = getDBConnectionFromPool();
				try
				{
					moduleSetup = new ModuleSetup(con, moduleId);
					moduleSetupMap.put(moduleId, moduleSetup);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					ServerUtils.closeConnection(con);
				}
			}
		}
		else
		{
			moduleSetup = null;
		}
		return moduleSetup;
	}
	/**
	 * Synchronized so that concurrent reload events run one after another. A module reload only
	 * drops caches, and getModuleSetup and getConfig rebuild them lazily.
	 */
	private synchronized void reloadConfig(Connection con, int mid)
	{
		if(mid > 0)
		{
			moduleSetupMap.remove(mid);
			
			//сброс локального класса конфигурации
			configMap.remove(mid);
		}
		else
		{
			log.info("Reload kernel config...");
			
			//копируем конфиг из файла конфигурации
			Map<String, String> data = new HashMap<String, String>();
			// A fresh map is filled and handed to updateData in one step, so readers keep the old
			// values until the new set is complete.
			loadBundle(data);
			//загружаем настройки ядра
			loadModuleSetup(con, 0, data);
			//обновляем данные
			updateData(data);
			//сброс локального класса конфигурации
			configMap.remove(0);
			initDate = new Date();
			initTrashPoolsAndCreateTableOptions();
			//запуск события обновления конфига
			throwActionEvent(new ActionEvent(this,  0, "reload"));
			//перезагрузка XSL-шаблонов
			XSLManager.getInstance().reloadConfig();
		}
	}
	
	public String getFolderPathParam(String paramName, String defaultValue)
	{
		return Utils.checkPath(get(paramName, defaultValue));
	}
	
	public String getTempDirPath()
	{
		// The default is tmp under the working directory, resolved to an absolute path, and a
		// separator is always appended.
		return get("temp.dir.path", new File("tmp").getAbsolutePath()) + File.separator;
	}

	public String getPathProperty(String what, String def)
	{
		// A JVM system property of the same name wins over the bundle value, which wins over def.
		return Utils.checkPath(System.getProperty(what, get(what, def)));
	}

	public static Setup getSetup()
	{
		return instance;
	}
	
	public static void setSetup(Setup setup)
	{
		instance = setup;
	}
	
	/**
	 * Shared instance returned by getSetup. It stays null until setSetup is called.
	 */
	protected static Setup instance;
}
