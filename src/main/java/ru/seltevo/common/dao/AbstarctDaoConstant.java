package ru.seltevo.common.dao;

import java.util.Map;

/**
 * Shared SQL fragments for DAOs. Clause keywords carry their own surrounding spaces so they can be
 * joined directly, and SQL_EQCS ends with a comma for building SET lists.
 */
public class AbstarctDaoConstant
{
    protected static final String SQL_INSERT = "INSERT INTO ";
    protected static final String SQL_SELECT = "SELECT ";
    protected static final String SQL_DISTINCT = "DISTINCT ";
    protected static final String SQL_UPDATE = "UPDATE ";
    protected static final String SQL_DELETE = "DELETE ";
    protected static final String SQL_VALUES = " VALUES ";
    protected static final String SQL_WHERE = " WHERE ";
    protected static final String SQL_ORDER = " ORDER BY ";
    protected static final String SQL_GROUP = " GROUP BY ";
    protected static final String SQL_LIMIT = " LIMIT ";
    protected static final String SQL_FROM = " FROM ";
    protected static final String SQL_SET = " SET ";
    protected static final String SQL_IN = " IN ";
    protected static final String SQL_EQ = "=?";
    protected static final String SQL_EQCS = "=?, ";
    protected static final String SQL_CALC_FOUND_ROWS = "SQL_CALC_FOUND_ROWS ";
    protected static final String SQL_ON_DUPLICATE_KEY_UPDATE = " ON DUPLICATE KEY UPDATE ";
    
    public static final String ERROR = "error";

    /**
     * Получить sql для сортировки. Если fields или sort null, то возвращается
     * пустая строка. В идеале, сортировка должна быть корректной - повторяющиеся
     * параметры, либо параметры которые не содержатся в справочнике fields, не
     * допустимы.
     * 
     * @param fields
     *            коллекция допустимых полей сортировки
     * @param sort
     *            value1:{0|1} , value-название поля в коллекции fields, 1-
     *            desc, 0- asc
     * 
     * 
     * @return строка вида: "\" order by v2 asc, v1 desc \""
     */
    public String getSQLOrder(String[] sort, Map<String, String> fields)
    {
        StringBuilder order = new StringBuilder();
        if(sort != null && fields != null)
        {
            for(String field : sort)
            {
                // Entries without exactly one colon, such as "name" or "a:b:c", are skipped. Keys
                // missing from fields are skipped too, so only mapped column expressions reach the
                // SQL.
                String[] data = field.split(":");
                if(data.length == 2)
                {
                    String fieldName = fields.get(data[0]);
                    if(fieldName != null)
                    {
                        if(order.length() > 0)
                        {
                            order.append(", ");
                        }
                        // Only the exact flag "0" means ascending, which adds no keyword; any
                        // other flag gives DESC. Example: {"b:1","a:0"} with b mapped to t.b and a
                        // to t.a gives " ORDER BY t.b DESC, t.a".
                        order.append(fieldName).append("0".equals(data[1]) ? "" : " DESC");
                    }
                }
            }
        }
        return order.length() > 0 ? SQL_ORDER.concat(order.toString()) : "";
    }
}
