package ru.seltevo.bgbilling.server.dbcp;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.ObjectPool;

/**
 * Фабрика соединений пула (dbcp), проверяющая соединения запросом validationQuery с тайм-аутом
 * validationQueryTimeout секунд (0 или меньше - без тайм-аута); ставит себя фабрикой пула pool.
 */
public class DbcpPoolableConnectionFactory
	extends PoolableConnectionFactory
{
	@SuppressWarnings("rawtypes")
	public DbcpPoolableConnectionFactory(ConnectionFactory connFactory, ObjectPool pool, KeyedObjectPoolFactory stmtPoolFactory,
										 String validationQuery, int validationQueryTimeout, boolean defaultReadOnly, boolean defaultAutoCommit)
	{
		super(connFactory, pool, stmtPoolFactory, validationQuery, validationQueryTimeout, defaultReadOnly, defaultAutoCommit);
	}
}
