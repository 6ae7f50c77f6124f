/*
 * Builds and hands out the server's database connections from the settings this class inherits.
 * Setup builds a master pool, optional slave pools and optional trash pools, and binds each into a
 * JNDI "jdbc" context. The getters pick a pool, check it for overload, send throttled alarms
 * through AlarmSender and fall back: a slave falls back to the master, and a trash pool falls back
 * to a fake, slave or master connection. Shared state includes two per-slave status sets guarded
 * by repMutex, error timestamps that suspend a pool for a short interval, and an optional map of
 * borrow stack traces. initConnectionPool must run before the master and slave getters, and
 * initTrashPoolsAndCreateTableOptions before the trash getters and periodic table creation.
 */
package ru.seltevo.bgbilling.server.util;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.seltevo.bgbilling.server.dbcp.DatabaseConnectionPool;
import ru.seltevo.bgbilling.server.dbcp.DbcpPoolableConnectionFactory;
import ru.seltevo.bgbilling.server.util.fakesql.FakeConnection;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.jmx.AnnotatedMBean;
import ru.seltevo.common.logging.Log4j;
import ru.seltevo.common.worker.WorkerThreadFactory;

/**
 * Обертка для разных настроек
 */
public class DefaultServerSetup extends Preferences
{
    /**
     * Assigned only in the static block, after Log4j.init(), so logging is set up before the
     * logger is created.
     */
    private static final Logger log;

    private static final int MAX_IDLE_DEFAULT = 20;
    private static final int MAX_ACTIVE_DEFAULT = 300;

    // slave репликация behind Master
    private static final Object repMutex = new Object();
    /**
     * IDs of slaves marked as behind the master. An ID that is absent counts as not behind.
     * Guarded by repMutex, which is also the lock for notAvailableReplications.
     */
    private Set<String> behindMasterReplications = new HashSet<String>();

    /**
     * @deprecated check implikation
     */
    @Deprecated
    public boolean isReplicationEnabled(String slaveId)
    {
        // Alias in which "enabled" means "not behind master". getDBSlaveConnectionFromPool still
        // uses it to filter slaves.
        return isReplicationNotBehindMaster(slaveId);
    }

    /**
     * @deprecated check implikation
     */
    @Deprecated
    public void setReplicationEnabled(String slaveId, boolean enable)
    {
        // Alias of setReplicationNotBehindMaster with the same meaning of the flag.
        setReplicationNotBehindMaster(slaveId, enable);
    }

    /**
     * Включить/выключить slave репликацию.
     */
    public void setReplicationNotBehindMaster(String slaveId, boolean isNotBehind)
    {
        // One mutex guards both status sets, so readers and writers of either set serialize on it.
        synchronized (repMutex)
        {
            // True removes the ID and false adds it. Because the collection is a Set, repeating
            // the same call changes nothing.
            if (isNotBehind)
                behindMasterReplications.remove(slaveId);
            else
                behindMasterReplications.add(slaveId);
        }
    }

    /**
     * Возвращает true, если slave репликация works
     */
    public boolean isReplicationNotBehindMaster(String slaveId)
    {
        boolean notBehind;
        synchronized (repMutex)
        {
            // An ID that was never set is reported as not behind, so a newly configured slave is
            // usable by default.
            notBehind = !behindMasterReplications.contains(slaveId);
        }
        return notBehind;
    }

    // slave репликация available/not available

    private Set<String> notAvailableReplications = new HashSet<String>();

    /**
     * Возвращает true, если slave репликация available
     */
    public boolean isReplicationAvailable(String slaveId)
    {
        boolean available;
        synchronized (repMutex)
        {
            // As with the behind-master set, an unknown ID counts as available.
            available = !notAvailableReplications.contains(slaveId);
        }
        return available;
    }

    /**
     * Включить/выключить slave репликацию.
     */
    public void setReplicationAvailable(String slaveId, boolean available)
    {
        synchronized (repMutex)
        {
            // True removes the ID from the unavailable set and false adds it. Only
            // getSlaveConnectionFromPool changes this flag automatically.
            if (available)
                notAvailableReplications.remove(slaveId);
            else
                notAvailableReplications.add(slaveId);
        }
    }

    /**
     * Slave pools keyed by the ID taken from the "db.slave.<id>." settings.
     */
    private ConcurrentHashMap<String, DatabaseConnectionPool> slavePools;
    /**
     * Time in ms of each slave's last failed connection. getDBSlaveConnectionFromPool uses it to
     * skip a slave for a while.
     */
    private ConcurrentHashMap<String, Long> slaveErrorTimes;
    /**
     * In ms. A slave that failed at t=1000 is skipped until t reaches 11000.
     */
    private long MIN_TIME_FOR_SLAVE_USE = 10000;   // минимальный интервал после ошибки соединения, чтобы попробовать снова использовать slave базу

    /**
     * Trash pools keyed by the ID taken from the "db.trash.<id>." settings. trashSelector maps a
     * table name to one of these IDs.
     */
    private ConcurrentHashMap<String, DatabaseConnectionPool> trashPools;
    private TrashDatabaseSelector trashSelector;
    /**
     * Keyed by table-name prefix; each inner map may hold engine, data.directory and
     * index.directory. Replaced wholesale in initTrashPoolsAndCreateTableOptions.
     */
    private Map<String, Map<String, String>> tableCreateOptions;

    /**
     * The master pool. It stays null when db.url is blank or initialization failed, and every
     * master getter checks for that.
     */
    private DatabaseConnectionPool connectionPool;
    private ScheduledExecutorService scheduledExecutorService;

    public ScheduledExecutorService getScheduledExecutorService()
    {
        return scheduledExecutorService;
    }

    public DefaultServerSetup(String bundleName)
    {
        super(bundleName);
        slavePools = new ConcurrentHashMap<String, DatabaseConnectionPool>();
        slaveErrorTimes = new ConcurrentHashMap<String, Long>();
        trashPools = new ConcurrentHashMap<String, DatabaseConnectionPool>();
        tableCreateOptions = new HashMap<String, Map<String, String>>();
        // A pool of three scheduler threads that is only exposed through
        // getScheduledExecutorService. The no-arg constructor creates the same one.
        scheduledExecutorService = Executors.newScheduledThreadPool(3, new WorkerThreadFactory("setup-sched", null, null));
    }

    /**
     * Same field setup as the other constructor, but relies on Preferences' no-arg constructor for
     * the settings source.
     */
    public DefaultServerSetup()
    {
        slavePools = new ConcurrentHashMap<String, DatabaseConnectionPool>();
        slaveErrorTimes = new ConcurrentHashMap<String, Long>();
        trashPools = new ConcurrentHashMap<String, DatabaseConnectionPool>();
        tableCreateOptions = new HashMap<String, Map<String, String>>();
        scheduledExecutorService = Executors.newScheduledThreadPool(3, new WorkerThreadFactory("setup-sched", null, null));
    }

    /**
     * Returns true only when the master pool was built. An exception while building a slave pool
     * is logged and stops the loop, so the remaining slaves are not created.
     */
    public boolean initConnectionPool()
    {
        log.info("Init DB connection pools");

        try
        {
            // Read before any pool is built, because initConnectionPool(prefix) chooses the
            // tracing pool subclass from it. With the default 150, every 150th borrow is traced.
            traceFreq = getInt("db.trace", 150);
            // Any positive value lets an overloaded slave still be used instead of falling back to
            // the master.
            disablePreventionSlaveOverrun = getInt("db.disable.prevention.slave.overrun", 0) > 0;

            connectionPool = initConnectionPool("db.");

            // load slave
            for (String slaveId : parseObjectsNoOrder("db.slave.").keySet())
            {
                log.info("Init slave pool " + slaveId);

                // Each slave reads its own url, user, pswd and pool limits under "db.slave.<id>.",
                // but the driver class always comes from db.driver.
                slavePools.put(slaveId, initConnectionPool("db.slave." + slaveId + "."));
            }
        }
        catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }

        return connectionPool != null;
    }

    protected void initTrashPoolsAndCreateTableOptions()
    {
        // Any exception is logged and leaves the trash pools created so far, the selector and the
        // old table options in whatever state they had reached.
        log.info("Init trash pools...");
        try
        {
            // load trash
            for (String trashId : parseObjectsNoOrder("db.trash.").keySet())
            {
                log.info("Init trash pool " + trashId);

                // Built the same way as the master and slave pools, from the "db.trash.<id>."
                // keys.
                trashPools.put(trashId, initConnectionPool("db.trash." + trashId + "."));
            }

            // select period pool by table name
            trashSelector = new TrashDatabaseSelector(this);

            // load table options for create
            tableCreateOptions = parseObjectsNoOrder("table.create.");
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Binds this object twice, as "Setup" and "setup", in the environment context returned by
     * getEnvironment.
     */
    public void initJNDI()
    {
        try
        {
            Context current = getEnvironment();
            current.bind("Setup", this);
            current.bind("setup", this);
        }
        catch (NamingException e)
        {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Uses the org.apache.naming URL context factory and returns the java:comp/env context,
     * creating java:comp and env when lookups fail. Each call builds a new InitialContext.
     */
    public static Context getEnvironment() throws NamingException
    {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("java.naming.factory.initial", "org.apache.naming.java.javaURLContextFactory");
        params.put("java.naming.factory.url.pkgs", "org.apache.naming");
        Context ctx = new InitialContext(params);
        try
        {
            ctx = (Context) ctx.lookup("java:comp/env");
        }
        catch (NamingException e)
        {
            try
            {
                // Falls back to an existing java:comp, or creates it, and then creates env under
                // it.
                ctx = (Context) ctx.lookup("java:comp");
            }
            catch (NamingException e2)
            {
                ctx = ctx.createSubcontext("java:comp");
            }
            ctx = ctx.createSubcontext("env");
        }
        return ctx;
    }

    /**
     * The prefix is, for example, "db." or "db.slave.s1.". Returns null when the url is blank, and
     * throws when the driver class cannot be loaded or instantiated.
     */
    private DatabaseConnectionPool initConnectionPool(final String prefix) throws Exception
    {
        final GenericObjectPool<Connection> connectionPool;

        String dbDriver = this.get("db.driver", null);
        String dbURL = this.get(prefix + "url", null);
        String dbUser = this.get(prefix + "user", null);
        String dbPswd = this.get(prefix + "pswd", null);
        int maxIdle = this.getInt(prefix + "maxIdle", MAX_IDLE_DEFAULT);
        int maxActive = this.getInt(prefix + "maxActive", MAX_ACTIVE_DEFAULT);

        if (Utils.isBlankString(dbURL))
            return null;

        // Loads and instantiates the driver class so DriverManager can find it when
        // DriverManagerConnectionFactory connects.
        Class.forName(dbDriver).newInstance();

        // The tracing subclass records who borrowed each connection; getPoolStackTrace prints
        // these records in overload and error alarms.
        if (traceFreq > 0)
        {
            connectionPool = new GenericObjectPool<Connection>(null)
            {
                public Connection borrowObject() throws Exception
                {
                    Connection result = super.borrowObject();
                    // Only borrows selected by needTracePool are recorded, but returnObject
                    // removes the entry for every connection.
                    if (needTracePool())
                        trace.put(result, new Throwable().getStackTrace());
                    return result;
                }

                public void returnObject(final Connection obj) throws Exception
                {
                    // The entry is removed before handing the connection back, so the map only
                    // describes connections still checked out.
                    trace.remove(obj);
                    super.returnObject(obj);
                }
            };
        }
        else
        {
            // The pool is created without a factory here. No factory is set anywhere else in this
            // method except through the DbcpPoolableConnectionFactory constructed below.
            connectionPool = new GenericObjectPool<Connection>(null);
        }
        ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(dbURL, dbUser, dbPswd);

        connectionPool.setMaxIdle(maxIdle);
        connectionPool.setMaxActive(maxActive);

        // Testing on borrow is on by default and testing on return is off; both use the "SELECT 1"
        // query passed below.
        connectionPool.setTestOnBorrow(getBoolean(prefix + "testOnBorrow", true));
        connectionPool.setTestOnReturn(getBoolean(prefix + "testOnReturn", false));

        // eviction options
        connectionPool.setTimeBetweenEvictionRunsMillis(getLong(prefix + "timeBetweenEvictionRunsMillis", 30 * 1000L));
        // The idle evictor runs every 30 s by default, evicts connections idle for 30 min, and
        // tests 3 idle connections per run when testWhileIdle is positive.
        connectionPool.setMinEvictableIdleTimeMillis(getLong(prefix + "minEvictableIdleTimeMillis", 30 * 60 * 1000L)); // 30 min
        connectionPool.setTestWhileIdle(getLong(prefix + "testWhileIdle", 1L) > 0);
        // The default of -1 leaves the soft idle limit unused.
        connectionPool.setSoftMinEvictableIdleTimeMillis(getLong(prefix + "softMinEvictableIdleTimeMillis", -1L));
        connectionPool.setNumTestsPerEvictionRun(getInt(prefix + "numTestsPerEvictionRun", 3));

        // Only a positive value turns LIFO on, so the default of 0 hands out idle connections
        // FIFO.
        connectionPool.setLifo(getInt(prefix + "lifo", 0) > 0);

        // Passed to the connection factory. The default is -1.
        int validationTimeout = getInt(prefix + "validationTimeout", -1);

        boolean defaultAutocommit = getBoolean(prefix + "defaultAutoCommit", true);

        // The instance is not kept. It is given the pool, the "SELECT 1" validation query, the
        // validation timeout and the autocommit default.
        new DbcpPoolableConnectionFactory(connectionFactory, connectionPool, null, "SELECT 1", validationTimeout, false, defaultAutocommit);

        DatabaseConnectionPool result = new DatabaseConnectionPool(connectionPool);

        // jndi binding and jmx registration
        try
        {
            Context ctx = getEnvironment();
            try
            {
                ctx = (Context) ctx.lookup("jdbc");
            }
            catch (NamingException e)
            {
                ctx = ctx.createSubcontext("jdbc");
            }
            // "db." becomes "master", while "db.slave.s1." becomes "slave.s1." and "db.trash.t1."
            // becomes "trash.t1.", keeping the trailing dot.
            final String name = prefix.equals("db.") ? "master" : prefix.substring(3);
            log.info("Binding JDBC pool \"" + name + "\" to " + ctx.composeName(name, "java:comp/env/jdbc"));
            ctx.bind(name, result.getDataSource());

            // The same name is used for the MBean. Any failure in binding or registration is
            // ignored, and the pool is still returned.
            AnnotatedMBean.register(result, "name=" + name);
        }
        catch (Exception e)
        {
        }

        return result;
    }

    private final AtomicLong traceFlag = new AtomicLong(0);
    /**
     * 0 turns tracing off entirely; the value is set only in initConnectionPool().
     */
    private volatile int traceFreq = 0;
    /**
     * Set from db.disable.prevention.slave.overrun. When true, an overloaded slave pool is still
     * used.
     */
    private boolean disablePreventionSlaveOverrun = false;

    /**
     * Returns true on every call when traceFreq is 1. Otherwise it returns true once per traceFreq
     * calls: with 150, the counter reaches 150 on the 150th call, is reset to 0 and returns true,
     * and the other calls return false.
     */
    private boolean needTracePool()
    {
        int traceFreq = this.traceFreq; // read volatile once
        if (traceFreq > 0)
        {
            // 1 - always
            if (traceFreq == 1)
                return true;

            if (traceFlag.incrementAndGet() == traceFreq)
            {
                traceFlag.set(0);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the default factory from the mq.* settings and binds it as "connectionFactory".
     * Failures are only logged.
     */
    public void initMQ()
    {
        try
        {
            initMQ0("mq.", "connectionFactory", null);
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Returns the factory bound under name, or def when prefix+"url" is not set. Returns null when
     * the ActiveMQ class cannot be loaded or built; in that case nothing is bound.
     */
    private Object initMQ0(String prefix, String name, javax.jms.ConnectionFactory def) throws NamingException
    {
        String mqURL = get(prefix + "url", null);
        String mqUser = get(prefix + "user", null);
        String mqPswd = get(prefix + "pswd", null);

        Object factory;
        if (mqURL != null)
        {
            try
            {
                // Loaded by reflection, so the ActiveMQ library is only needed when an MQ url is
                // configured. The constructor arguments are user, password, url.
                Constructor<?> constructor = Class.forName("org.apache.activemq.ActiveMQConnectionFactory").getConstructor(String.class, String.class, String.class);
                factory = constructor.newInstance(mqUser, mqPswd, mqURL);
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
                factory = null;
            }
        }
        else
        {
            factory = def;
        }

        if (factory != null)
        {
            try
            {
                Context ctx = getEnvironment();
                try
                {
                    ctx = (Context) ctx.lookup("mq");
                }
                catch (NamingException e)
                {
                    ctx = ctx.createSubcontext("mq");
                }
                // Binding happens under java:comp/env/mq. A bind failure, such as a name that is
                // already bound, is logged and the factory is still returned.
                log.info("Binding javax.jms.ConnectionFactory[" + factory + "] to " + ctx.composeName(name, "java:comp/env/mq"));
                ctx.bind(name, factory);
            }
            catch (Exception ex)
            {
                log.error(ex.getMessage(), ex);
            }
        }

        return factory;
    }

    /**
     * Maps each traced, still-borrowed connection to the stack at borrow time.
     */
    private final ConcurrentMap<Object, StackTraceElement[]> trace = new ConcurrentHashMap<Object, StackTraceElement[]>();

    // время последней ошибки соединения с Master базой, ms
    private AtomicLong lastMasterErrorTime = new AtomicLong();
    /**
     * In ms. After a master connection error, getDBConnectionFromPool returns null for this long
     * without touching the pool.
     */
    private static final long MASTER_RETEST_INTERVAL = 5000L;

    static
    {
        Log4j.init();

        // install security provider
        try
        {
            // Catches Throwable so that a missing or failing provider does not stop class
            // initialization.
            Security.addProvider(new BouncyCastleProvider());
        }
        catch (Throwable e)
        {
            Logger.getLogger(DefaultServerSetup.class).error("error add bouncycastle provider", e);
        }

        log = Logger.getLogger(DefaultServerSetup.class);
    }

    public final Connection getDBConnectionFromPool()
    {
        return getDBConnectionFromPool(true);
    }
    
    /**
     * Возвращает соединение из пула Master базы либо null, если пул не сконфигурирован
     * или после ошибки соединения еще не прошел интервал повторной попытки.
     * @param autoCommit значение autoCommit для полученного соединения
     * @return соединение или null
     */
    public final Connection getDBConnectionFromPool(boolean autoCommit)
    {
        // Returns null when no master pool exists.
        if (connectionPool == null)
        {
            return null;
        }

        Connection con = null;

        // Read once into a local. For example, with an error at t=10000, a call at t=12000 returns
        // null (2000 < 5000), while a call at t=16000 clears the mark and tries the pool.
        long lastMasterErrorTime = this.lastMasterErrorTime.get();
        if (lastMasterErrorTime != 0)
        {
            long now = System.currentTimeMillis();

            if ((now - lastMasterErrorTime) < MASTER_RETEST_INTERVAL)
            {
                return null;
            }
            else
            {
                // compareAndSet clears only the error time that was just read, so a newer error
                // recorded by another thread is not lost.
                this.lastMasterErrorTime.compareAndSet(lastMasterErrorTime, 0);
            }
        }

        try
        {
            // check over
            if (connectionPool.isOverload())
            {
                log.error("Pool [" + bundleName + "]: Connections limit is over!!!!!");

                String key = "db.master.connection.limit.over";
                final long time = System.currentTimeMillis();
                // At most one alarm per key every 30 s, as decided by AlarmSender.
                if (AlarmSender.needAlarmSend(key, time, 1000 * 30)) // не чаще 30 сек
                {
                    String message = "Это может привести к снижению времени отклика системы.\n" +
                            "Необходимо предпринять меры по ускорению работы Master базы данных.\n\n" +
                            getPoolStatus() + "\n\n" +
                            getPoolStackTrace();
                    AlarmErrorMessage alarm = new AlarmErrorMessage(key, "Достигнут лимит одновременных подключений к Master базе", message);
                    alarm.setDumpStackTrace(true);
                    AlarmSender.sendAlarm(alarm, time);
                }
            }

            con = connectionPool.getDataSource().getConnection();
            // The autocommit setting is changed only when it differs, which skips a call on the
            // common path.
            if (con.getAutoCommit() != autoCommit)
                con.setAutoCommit(autoCommit);
        }
        catch (Exception ex)
        {
            String key = "db.master.connect.error";
            final long time = System.currentTimeMillis();
            if (AlarmSender.needAlarmSend(key, time, 10000))
            {
                String message = "Необходимо срочно восстановить соединение с Master базой.\n\n" +
                        getPoolStatus() + "\n\n" +
                        getPoolStackTrace();
                AlarmErrorMessage alarm = new AlarmErrorMessage(key, "Ошибка соединения с Master базой данных", message, ex);
                alarm.setDumpStackTrace(true);
                AlarmSender.sendAlarm(alarm, time);
            }

            // Starts the retest interval, so the next 5 s of calls return null immediately.
            this.lastMasterErrorTime.set(time);

            log.error(ex.getMessage(), ex);
        }

        return con;
    }

    public final Connection getDBSlaveConnectionFromPool()
    {
        return getDBSlaveConnectionFromPool(null);
    }

    /**
     * When no slave yields a connection, returns master if one is given, and otherwise a new
     * master connection. That can be null when the master is also unavailable.
     */
    public final Connection getDBSlaveConnectionFromPool(final Connection master)
    {
        Connection con = null;

        // Exceptions inside this block are logged, and control falls through to the master
        // fallback.
        if (slavePools.size() > 0)
        {
            try
            {
                DatabaseConnectionPool prefPool = null;
                String prefId = null;
                long now = System.currentTimeMillis();
                float minRatio = Float.MAX_VALUE;

                // Picks the eligible pool with the lowest load ratio. For example, with s1 at 0.2
                // and s2 at 0.5, s1 is chosen. On a tie, the first one iterated wins, and
                // iteration order is not defined by ConcurrentHashMap.
                for (Map.Entry<String, DatabaseConnectionPool> entry : slavePools.entrySet())
                {
                    final String key = entry.getKey();
                    final DatabaseConnectionPool pool = entry.getValue();

                    // skip if disabled by replication status
                    if (!isReplicationEnabled(key))
                        continue;

                    // skip by error time
                    Long errorTime = slaveErrorTimes.get(key);
                    // A slave that failed less than MIN_TIME_FOR_SLAVE_USE ago is skipped.
                    if (errorTime != null && now - errorTime < MIN_TIME_FOR_SLAVE_USE)
                        continue;

                    final float ratio = pool.getLoadRatio();
                    if (ratio < minRatio)
                    {
                        prefPool = pool;
                        prefId = key;
                        minRatio = ratio;
                    }
                }

                try
                {
                    if (prefPool != null)
                    {
                        boolean slaveOk = true;

                        // check over
                        if (prefPool.isOverload())
                        {
                            log.error("Slave Pool [" + bundleName + ":" + prefId + "]: Connections limit is over!!!!!");

                            String key = "db.slave.connection.limit.over";
                            final long time = System.currentTimeMillis();
                            if (AlarmSender.needAlarmSend(key, time, 1000 * 30))
                            {
                                String message = "Это может привести к снижению времени отклика системы.\n" +
                                        "Необходимо предпринять меры по ускорению работы Slave базы данных.\n\n" +
                                        getPoolStatus();
                                AlarmErrorMessage alarm = new AlarmErrorMessage(key, "Достигнут лимит одновременных подключений к Slave базам", message);
                                AlarmSender.sendAlarm(alarm, time);
                            }

                            // With the default flag false, an overloaded slave yields no
                            // connection, so the master fallback below is used. The slave's error
                            // time is cleared, so the overload does not itself suspend the slave.
                            slaveOk = disablePreventionSlaveOverrun;
                            slaveErrorTimes.remove(prefId);
                        }

                        if (slaveOk)
                        {
                            con = prefPool.getDataSource().getConnection();
                            // Slave connections are always handed out with autocommit on.
                            con.setAutoCommit(true);
                        }
                    }
                }
                catch (Exception ex)
                {
                    String key = "db.slave.connect.error";
                    final long time = System.currentTimeMillis();
                    if (AlarmSender.needAlarmSend(key, time, 1000 * 30))
                    {
                        String message = "Ошибка соединения с Slave базой данных: " + prefId + ". \n" +
                                "Вместо соединения с данной базой было использовано соединение с Master базой. \n" +
                                "Необходимо срочно восстановить соединение с Slave базой " + prefId + ".";
                        AlarmErrorMessage alarm = new AlarmErrorMessage(key, "Ошибка соединения с Slave базой данных", message, ex);
                        AlarmSender.sendAlarm(alarm, time);
                    }
                    // Uses now, captured before the loop, so the failed slave is skipped for about
                    // 10 s from that point.
                    slaveErrorTimes.put(prefId, now);
                    log.error(ex.getMessage(), ex);
                }
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
            }
        }

        // Both "no eligible slave" and "slave failed" end here.
        if (con == null)
        {
            if (master == null)
                con = getDBConnectionFromPool();
            else
                con = master;
        }

        return con;
    }

    /**
     * Values for the retType argument of getDBTrashConnectionFromPool. RETURN_NULL, or any value
     * not handled in the switch, leaves the result null.
     */
    public static final int RETURN_NULL = -1;
    public static final int RETURN_FAKE = 0;
    public static final int RETURN_SLAVE = 1;
    public static final int RETURN_MASTER = 2;

    public final Connection getDBTrashConnectionFromPool(final String tableName, int retType)
    {
        Connection result = null;
        try
        {
            // Resolves the table to a trash database ID. A null ID, or an ID without a pool, goes
            // to the retType fallback.
            String trashBase = trashSelector.getDatabaseName(tableName);
            if (trashBase != null)
            {
                DatabaseConnectionPool trashPool = trashPools.get(trashBase);
                if (trashPool != null)
                {
                    // check over
                    if (trashPool.isOverload())
                    {
                        // An overloaded trash pool yields a FakeConnection rather than the retType
                        // fallback.
                        result = new FakeConnection();
                        log.error("Trash Pool [" + trashBase + "]: Connections limit is over!!!!!");

                        String key = "db.trash.connection.limit.over";
                        final long time = System.currentTimeMillis();
                        if (AlarmSender.needAlarmSend(key, time, 1000 * 30))
                        {
                            String message = "Это может привести к недостоверности получаемых данных.\n" +
                                    "Необходимо предпринять меры по ускорению работы Trash базы данных.\n\n" +
                                    getPoolStatus();
                            AlarmErrorMessage alarm = new AlarmErrorMessage(key, "Достигнут лимит одновременных подключений к Trash базам", message);
                            AlarmSender.sendAlarm(alarm, time);
                        }
                    }
                    else
                    {
                        result = trashPool.getDataSource().getConnection();
                        result.setAutoCommit(true);
                    }
                }
            }

            // Reached when no trash connection was made and no FakeConnection was set for
            // overload.
            if (result == null)
            {
                switch (retType)
                {
                    case RETURN_FAKE:
                        result = new FakeConnection();
                        break;

                    case RETURN_SLAVE:
                        result = getDBSlaveConnectionFromPool();
                        break;

                    case RETURN_MASTER:
                        result = getDBConnectionFromPool();
                        break;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including one from the slave or master fallbacks, yields a
            // FakeConnection whatever retType was.
            result = new FakeConnection();
            log.error(e.getMessage(), e);
        }

        return result;
    }

    public final Connection getDBTrashOrMasterConnectionFromPool(final String tableName)
    {
        return getDBTrashConnectionFromPool(tableName, RETURN_MASTER);
    }

    public final Connection getDBTrashOrSlaveConnectionFromPool(final String tableName)
    {
        return getDBTrashConnectionFromPool(tableName, RETURN_SLAVE);
    }

    /**
     * Connects to the named slave directly, ignoring both status flags. Returns null for a null or
     * unknown ID, or on failure.
     */
    public final Connection getSlaveConnectionFromPool(String poolId)
    {
        Connection con = null;

        try
        {
            if (poolId != null)
            {
                DatabaseConnectionPool pool = slavePools.get(poolId);
                if (pool != null)
                {
                    con = pool.getDataSource().getConnection();
                    con.setAutoCommit(true);
                    // A successful connect to a slave marked as unavailable sends a recovery
                    // alarm. The flag is cleared only when that alarm is due (once per 60 s).
                    if (!isReplicationAvailable(poolId))
                    {
                        final String key = "slave.enable";
                        final long time = System.currentTimeMillis();
                        if (AlarmSender.needAlarmSend(key, time, 60 * 1000))
                        {
                            String message = "Восстановлено соединение с Slave БД с идентификатором  '" + poolId + "' ";
                            AlarmSender.sendAlarm(new AlarmErrorMessage(key, "Восстановлена работа со Slave БД", message), time);
                            Setup.getSetup().setReplicationAvailable(poolId, true);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            String key = "db.slave.connect.error";
            final long time = System.currentTimeMillis();
            // Only the first failure while the slave is available sends the alarm and marks the
            // slave unavailable. Later failures are only logged until a successful connect clears
            // the mark.
            if (isReplicationAvailable(poolId) && AlarmSender.needAlarmSend(key, time, 1000 * 30))
            {
                String message = "Ошибка соединения с Slave базой данных: " + poolId + ". \n" +
                        "Необходимо срочно восстановить соединение с Slave базой " + poolId + ".";
                AlarmErrorMessage alarm = new AlarmErrorMessage(key, "Ошибка соединения с Slave базой данных", message, e);
                AlarmSender.sendAlarm(alarm, time);
                setReplicationAvailable(poolId, false);
            }
            log.error(e.getMessage(), e);
        }

        return con;
    }

    /**
     * Returns the map's live key set, so it reflects pools added later.
     */
    public final Set<String> getSlaveBaseId()
    {
        return slavePools.keySet();
    }
    public final Set<String> getTrashBaseId()
    {
        return trashPools.keySet();
    }


    /**
     * Connects to the trash pool with this ID, with autocommit on. Returns null for a null or
     * unknown ID, or on failure, with no alarm.
     */
    public final Connection getTrashConnectionFromPool(String poolId)
    {
        Connection con = null;

        try
        {
            if (poolId != null)
            {
                DatabaseConnectionPool pool = trashPools.get(poolId);
                if (pool != null)
                {
                    con = pool.getDataSource().getConnection();
                    con.setAutoCommit(true);
                }
            }
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }

        return con;
    }

    /**
     * Delegates to ServerUtils.closeConnection, which releases the connection.
     */
    @Deprecated
    public final void returnConToPool(final Connection con)
    {
        ServerUtils.closeConnection(con);
    }

    /**
     * Returns an empty string when no master pool exists. Otherwise returns one line per pool: the
     * master, then each slave, then each trash pool.
     */
    public String getPoolStatus()
    {
        if (connectionPool == null)
            return "";

        StringBuffer sb = new StringBuffer("Connections pool to Master status ");
        sb.append(poolStatus(connectionPool.getPool()));

        for (Map.Entry<String, DatabaseConnectionPool> entry : slavePools.entrySet())
        {
            final String name = entry.getKey();
            GenericObjectPool<Connection> pool = entry.getValue().getPool();
            sb.append("\n");
            sb.append("Connections pool to Slave \"" + name + "\" status ");
            sb.append(poolStatus(pool));
        }

        for (Map.Entry<String, DatabaseConnectionPool> entry : trashPools.entrySet())
        {
            final String name = entry.getKey();
            GenericObjectPool<Connection> pool = entry.getValue().getPool();
            sb.append("\n");
            sb.append("Connections pool to Trash \"" + name + "\" status ");
            sb.append(poolStatus(pool));
        }

        return sb.toString();
    }

    /**
     * Requires the master pool to exist, because connectionPool is not checked for null here.
     */
    public float getMasterPoolLoad()
    {
        return connectionPool.getLoadRatio();
    }

    /**
     * For example: "Idle: 2; Active: 18; maxActive: 300; maxIdle: 20".
     */
    private String poolStatus(GenericObjectPool<Connection> connectionPool)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("Idle: ");
        sb.append(connectionPool.getNumIdle());
        sb.append("; Active: ");
        sb.append(connectionPool.getNumActive());
        sb.append("; maxActive: ");
        sb.append(connectionPool.getMaxActive());
        sb.append("; maxIdle: ");
        sb.append(connectionPool.getMaxIdle());

        return sb.toString();
    }

    /**
     * Lists every traced, still-borrowed connection with its stack, dropping the first two frames
     * of each. The result is also written to the log at info level.
     */
    public String getPoolStackTrace()
    {
        final StringBuilder sb = new StringBuilder(100);
        if (traceFreq > 0)
        {
            sb.append("db.trace=").append(traceFreq).append(" (trace frequency)\n\n");
            for (Map.Entry<Object, StackTraceElement[]> e : trace.entrySet())
            {
                sb.append(e.getKey()).append('\n');

                final StackTraceElement[] trace = e.getValue();
                for (int i = 2; i < trace.length; i++)
                    sb.append("\tat " + trace[i]).append('\n');

                sb.append('\n');
            }
        }
        else
        {
            sb.append("Pool trace is off. Check db.trace option");
        }
        if (sb.length() == 0)
            sb.append("No connections to db");

        final String result = sb.toString();
        log.info(result);

        return result;
    }

    /**
     * Opens a new connection outside the pool, using the master's db.* settings. On failure it
     * prints the stack trace and returns null.
     */
    public Connection getDBConnection(boolean autoCommit)
    {
        Connection con = null;

        try
        {
            Class.forName(get("db.driver", null)).newInstance();

            String dbURL = get("db.url", null);
            String dbUser = get("db.user", null);
            String dbPswd = get("db.pswd", null);
            con = DriverManager.getConnection(dbURL, dbUser, dbPswd);
            con.setAutoCommit(autoCommit);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return con;
    }
    
    public Connection getDBConnection()
    {
    	return getDBConnection(true);
    }

    /**
     * Puts the settings of module mid (0 - the kernel) from table config, kept there in
     * java.util.Properties form, into data. No row adds nothing; a failure throws.
     */
    public static void loadModuleSetup(Connection con, int mid, Map<String, String> data)
    {
        // Closing the statement through try-with-resources also closes its result set, per JDBC.
        try (PreparedStatement ps = con.prepareStatement("SELECT data FROM config WHERE mid=?"))
        {
            ps.setInt(1, mid);
            ResultSet rs = ps.executeQuery();
            // Only the first row is read.
            if (rs.next())
            {
                Properties properties = new Properties();
                // The stored text is parsed as Properties, so later duplicate keys override
                // earlier ones. The loop then copies all keys into data, overwriting existing
                // entries.
                properties.load(new StringReader(rs.getString(1)));
                for (String key : properties.stringPropertyNames())
                    data.put(key, properties.getProperty(key));
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Can't load config of mid=" + mid, e);
        }
    }

    // set dir property for log4j
    public void logConfigure(String log)
    {
        // Resolved against the working directory. When "log" is missing or is not a directory,
        // nothing is configured.
        File logDir = new File("log");

        if (logDir.exists() && logDir.isDirectory())
        {
            // Set before configuring, so log4j configuration files can refer to ${log.dir.path}.
            System.setProperty("log.dir.path", logDir.getAbsolutePath() + File.separator);

            // A name ending in "xml" uses the DOM configurator and any other uses the properties
            // configurator. Both re-read the file every 10 s.
            if (log.endsWith("xml"))
                DOMConfigurator.configureAndWatch(log, 10 * 1000);
            else
                PropertyConfigurator.configureAndWatch(log, 10 * 1000);
        }
    }

    public void checkAndCreatePeriodicTableName(final Connection con, final String tableName, final String createQuery)
    {
        // Synchronizing on this makes the exists-check and create a single step for all callers of
        // this object, so two threads cannot both try to create the same table.
        synchronized (this)
        {
            try
            {
                createPereodicTable(con, tableName, createQuery);
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Creates the table only when it does not exist, appending storage options chosen by
     * table-name prefix. On an SQL error, it alarms and retries with the plain query.
     */
    private void createPereodicTable(Connection con, String tableName, String createQuery) throws SQLException
    {
        try
        {
            if (!ServerUtils.tableExists(con, tableName))
            {
                // модификация запроса на создание таблицы
                // для вставки опций хранения в зависимости от имени таблицы
                String queryFull = createQuery;

                // The first matching prefix wins. HashMap order is not defined, so when prefixes
                // overlap, which one applies is not fixed.
                for (Map.Entry<String, Map<String, String>> entry : tableCreateOptions.entrySet())
                {
                    String prefix = entry.getKey();
                    Map<String, String> options = entry.getValue();

                    if (!tableName.startsWith(prefix))
                        continue;

                    String engine = options.get("engine");
                    String dataDirectory = options.get("data.directory");
                    String indexDirectory = options.get("index.directory");

                    // Options are appended as DATA DIRECTORY, INDEX DIRECTORY, ENGINE. For
                    // example, table "log_5" with prefix "log_" and engine=MyISAM gives
                    // createQuery + " ENGINE = 'MyISAM'".
                    if (Utils.notBlankString(dataDirectory))
                        queryFull += " DATA DIRECTORY = '" + dataDirectory + "'";
                    if (Utils.notBlankString(indexDirectory))
                        queryFull += " INDEX DIRECTORY = '" + indexDirectory + "'";
                    if (Utils.notBlankString(engine))
                        queryFull += " ENGINE = '" + engine + "'";

                    break;
                }

                try (Statement st = con.createStatement())
                {
                    st.executeUpdate(queryFull);
                }
            }
        }
        catch (SQLException ex)
        {
            log.error(ex, ex);
            String key = "server.check.table";
            final long time = System.currentTimeMillis();
            // With a 0 ms interval, every failure may send this alarm.
            if (AlarmSender.needAlarmSend(key, time, 0))
            {
                AlarmErrorMessage message = new AlarmErrorMessage(key, "Не удалось создать таблицу", "Не удалось создать таблицу " + tableName + " возможно указаны неправильные настройки." +
                        "Производится попытка создать таблицу без указания engine, data.directory и index.directory.", ex);
                AlarmSender.sendAlarm(message, time);
            }
            log.info("trying to create table whithout settings..");
            // The retry runs only when the table is still missing. An SQLException from it reaches
            // checkAndCreatePeriodicTableName, which logs it.
            if (!ServerUtils.tableExists(con, tableName))
            {
                try (Statement st = con.createStatement())
                {
                    st.executeUpdate(createQuery);
                }
            }
            log.info("ok");
        }
    }
}
