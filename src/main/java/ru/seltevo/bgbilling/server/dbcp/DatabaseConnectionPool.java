/*
 * Wraps one dbcp object pool with a DataSource built over it and reports its counters as JMX
 * attributes.
 */
package ru.seltevo.bgbilling.server.dbcp;

import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

import ru.seltevo.common.jmx.MBeanAttribute;

/**
 * Пул соединений с базой данных и его DataSource; его показатели видны через JMX.
 */
public class DatabaseConnectionPool
{
	private final GenericObjectPool<Connection> pool;
	private final DataSource dataSource;

	public DatabaseConnectionPool(GenericObjectPool<Connection> pool)
	{
		this.pool = pool;
		// Built once over the same pool, so connections taken from it count in getNumActive.
		this.dataSource = new PoolingDataSource(pool);
	}

	public GenericObjectPool<Connection> getPool()
	{
		return pool;
	}

	public DataSource getDataSource()
	{
		return dataSource;
	}

	@MBeanAttribute(description = "Connections in use")
	public int getNumActive()
	{
		return pool.getNumActive();
	}

	@MBeanAttribute(description = "Idle connections")
	public int getNumIdle()
	{
		return pool.getNumIdle();
	}

	@MBeanAttribute(description = "Connections limit, negative for none")
	public int getMaxActive()
	{
		return pool.getMaxActive();
	}

	@MBeanAttribute(description = "Idle connections limit")
	public int getMaxIdle()
	{
		return pool.getMaxIdle();
	}

	/**
	 * Нет свободных соединений: active >= maxActive.
	 */
	@MBeanAttribute(description = "No connection left")
	public boolean isOverload()
	{
		// Example: limit 10 and 10 active gives true. Limit -1 (no limit) gives false. Limit 0
		// always gives true.
		return pool.getMaxActive() >= 0 && pool.getNumActive() >= pool.getMaxActive();
	}

	/**
	 * active / maxActive, 0 for a pool without limit.
	 */
	@MBeanAttribute(description = "Connections in use / limit")
	public float getLoadRatio()
	{
		// Example: 5 active of 20 gives 0.25. The > 0 check avoids dividing by zero when the limit
		// is 0 or negative.
		return pool.getMaxActive() > 0 ? (float)pool.getNumActive() / pool.getMaxActive() : 0f;
	}
}
