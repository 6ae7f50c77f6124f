package ru.seltevo.common.model;

import java.sql.Connection;
import java.util.Date;

/**
 * Model-package subclass that only forwards both constructors to the common DAO base class.
 */
public abstract class AbstractIdDao<B extends Id>
    extends ru.seltevo.common.dao.AbstractIdDao<B>
{
    /**
     * Конструктор для работы на заданную дату
     * @param con
     *            соединение с БД
     * @param mid
     *            идентификатор модуля
     * @param tableName
     *            имя таблицы
     * @param date
     *            дата
     */
    public AbstractIdDao( Connection con, int mid, String tableName, Date date )
    {
        super( con, mid, tableName, date );
    }
    
    /**
     * Конструктор.
     * @param con
     *            соединение с БД
     * @param mid
     *            идентификатор модуля
     * @param tableName
     *            таблица
     */
    public AbstractIdDao( Connection con, int mid, String tableName )
    {
        super( con, mid, tableName );
    }
}
