/*
 * Builds and runs SQL against one table whose name is resolved once at construction from a base
 * name, a module id and an optional month, while subclasses supply row mapping (getFromRS) and
 * updates (updateImpl). List queries go through listImpl, which builds the text with listImplPS,
 * binds the positional parameters and then the paging bounds, and maps every row. The last list
 * statement and the by-id statement are kept in instance fields and reused across calls. These
 * statements stay open until recycle or close runs, so an instance should be closed when it is no
 * longer needed.
 */
package ru.seltevo.common.dao;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;

public abstract class AbstractDao<B> extends AbstarctDaoConstant implements AutoCloseable {
    private static final Logger logger = Logger.getLogger(AbstractDao.class);

    /**
     * Accepts only word characters, whitespace, commas, hyphens and dots, so "name DESC, t.id"
     * passes, while text with quotes, parentheses or semicolons makes listImplPS throw.
     */
    protected static final Pattern orderByPattern = Pattern.compile("\\A[\\w\\s\\d,_\\-\\.]+\\z");

    /**
     * The connection comes from the caller; nothing here closes it, and recycle closes only the
     * statements prepared on it.
     */
    protected final Connection con;

    /**
     * id модуля, если не модульная таблица == 0
     */
    @Deprecated
    protected final int mid;

    /**
     * id модуля, если не модульная таблица == 0
     */
    protected final int moduleId;

    /**
     * имя таблицы
     */
    protected final String tableName;

    /**
     * Same as the dated constructor with no date, so the name is either the base name or the
     * module-suffixed one.
     */
    public AbstractDao(Connection con, int moduleId, String tableName) {
        this(con, moduleId, tableName, null);
    }

    public AbstractDao(Connection con, int moduleId, String tableName, Date date) {
        this.con = con;
        this.moduleId = moduleId;
        this.mid = moduleId;
        this.tableName = getTableName(tableName, moduleId, date);
    }

    /**
     * Examples: ("contract", 5, null) gives "contract_5" and ("contract", 0, null) gives
     * "contract"; a non-null date is passed to the ServerUtils month-table helpers, using the
     * module variant when moduleId is positive. A module id of zero or below means a non-module
     * table.
     */
    protected String getTableName(String tableName, int moduleId, Date date) {
        if (moduleId > 0) {
            if (date != null) {
                return ServerUtils.getModuleMonthTableName(tableName, date, moduleId);
            }

            return tableName + "_" + moduleId;
        }

        if (date != null) {
            return ServerUtils.getMonthTableName(tableName, date);
        }

        return tableName;
    }

    /**
     * Always throws, putting the SQL state and vendor error code in brackets after the message;
     * callers write a return after it only to satisfy the compiler.
     */
    protected void processException(SQLException e) throws BGException {
        throw new BGException(e.getMessage() + " [" + e.getSQLState() + ", " + e.getErrorCode() + "]", e);
    }

    /**
     * Maps only the current row; callers move the cursor themselves.
     */
    protected abstract B getFromRS(ResultSet rs) throws SQLException, BGException;

    protected PreparedStatement listImplPS(String what, String filter, String orderBy, int pageIndex, int pageSize) throws SQLException,
        BGException {
        return listImplPS(what, null, filter, orderBy, pageIndex, pageSize);
    }

    /**
     * The text is SELECT what FROM table [join] [WHERE filter] [ORDER BY orderBy] [LIMIT ?, ?].
     * The join and filter are appended as given, so any values in them must be ? placeholders
     * bound by the caller, and only orderBy is checked against orderByPattern.
     */
    protected PreparedStatement listImplPS(String what, String join, String filter, String orderBy, int pageIndex, int pageSize)
    throws SQLException, BGException {
        StringBuilder sb = new StringBuilder().append(SQL_SELECT);
        sb.append(what).append(SQL_FROM).append(tableName);

        if (join != null && join.length() > 0) {
            sb.append(" ").append(join);
        }

        if (filter != null && filter.length() > 0) {
            sb.append(SQL_WHERE).append(filter);
        }
        if (orderBy != null && orderBy.length() > 0) {
            if (!orderByPattern.matcher(orderBy).matches()) {
                throw new BGException("Неправильный запрос");
            }
            sb.append(SQL_ORDER).append(orderBy);
        }
        // LIMIT placeholders are added only when both values are positive; listImpl binds the
        // offset and then the count after the other parameters.
        if (pageSize > 0 && pageIndex > 0) {
            sb.append(SQL_LIMIT).append("?, ?");
        }

        return con.prepareStatement(sb.toString());
    }

    protected List<B> getListFromRS(ResultSet rs) throws SQLException, BGException {
        List<B> result = new ArrayList<B>();

        while (rs.next()) {
            result.add(getFromRS(rs));
        }

        return result;
    }

    /**
     * Null-safe equality for the cache keys, so two null filters count as a match.
     */
    protected boolean eq(Object o1, Object o2) {
        if (o1 == o2)
            return true;
        if (o1 == null || o2 == null)
            return false;
        return o1.equals(o2);
    }

    /**
     * One cached list statement per instance, keyed by the query pieces and by whether it is
     * paged; the paging values are bound on each call and are not part of the key.
     */
    protected PreparedStatement cachePS;
    protected String cacheWhat, cacheJoin, cacheFilter, cacheOrderBy;
    protected boolean cachePaged;

    protected List<B> listImpl(Page page, String what, String join, String filter, String orderBy, Object... params)
    throws BGException, SQLException {
        List<B> result = new ArrayList<B>();

        int pageSize = page != null ? page.getPageSize() : 0;
        int pageIndex = page != null ? page.getPageIndex() : 0;

        // Page indexes start at 1; an index of zero or below turns paging off even when a size is
        // set.
        if (pageIndex <= 0) {
            pageSize = 0;
        }

        PreparedStatement ps;
        // Reuse needs the same text pieces and the same paging mode, because a paged statement has
        // two extra LIMIT placeholders.
        if (cachePS != null && eq(what, cacheWhat) && eq(join, cacheJoin) && eq(filter, cacheFilter) && eq(orderBy, cacheOrderBy)
        && (pageSize > 0) == cachePaged) {
            ps = cachePS;
        }
        else {
            // The old statement is closed before it is replaced, so only one list statement is
            // held at a time.
            if (cachePS != null) {
                cachePS.close();
                cachePS = null;
            }

            ps = listImplPS(what, join, filter, orderBy, pageIndex, pageSize);
            cachePS = ps;
            cacheWhat = what;
            cacheFilter = filter;
            cacheOrderBy = orderBy;
            cachePaged = pageSize > 0;
            cacheJoin = join;
        }

        // params fill placeholders 1..n in their textual order, so the LIMIT pair has to come
        // last.
        int idx = 0;
        for (int i = 0; i < params.length; i++) {
            idx++;
            setStatementParam(ps, idx, params[i]);
        }

        // The offset is (pageIndex - 1) * pageSize; for example, page 3 with size 20 binds LIMIT
        // 40, 20.
        if (pageSize > 0) {
            idx++;
            ps.setInt(idx, (pageIndex - 1) * pageSize);
            idx++;
            ps.setInt(idx, pageSize);
        }

        ResultSet rs = ps.executeQuery();

        // The total is read only when what contains SQL_CALC_FOUND_ROWS, and right after the query
        // on the same connection, so it refers to this select.
        if (page != null && what.contains("SQL_CALC_FOUND_ROWS")) {
            page.setRecordCount(ServerUtils.foundRows(con));
        }

        while (rs.next()) {
            result.add(getFromRS(rs));
        }

        rs.close();
        return result;
    }

    /**
     * A Calendar is converted to a Date via getTime and logged as an error with a new exception,
     * whose stack trace shows which call passed it; any other value goes to setObject unchanged.
     */
    protected static void setStatementParam(PreparedStatement ps, int idx, Object param) throws SQLException {
        if (param instanceof Calendar) {
            logger.error("param #" + idx + " has type Calendar", new BGException());
            param = ((Calendar) param).getTime();
        }

        ps.setObject(idx, param);
    }

    protected List<B> listImpl(Page page, String filter, String orderBy, Object... params) throws BGException, SQLException {
        return listImpl(page, "*", null, filter, orderBy, params);
    }

    /**
     * Runs with a fresh Page, so whether a LIMIT applies depends on that Page's defaults; SQL
     * errors become BGException.
     */
    protected List<B> list(String filter, String orderBy, Object... params) throws BGException {
        try {
            return listImpl(new Page(), filter, orderBy, params);
        }
        catch (SQLException e) {
            processException(e);
            return Collections.emptyList();
        }
    }

    /**
     * Prefixes the column list with SQL_CALC_FOUND_ROWS so that listImpl stores the total row
     * count in page; the returned Result carries the same page.
     */
    protected Result<B> list(Page page, String filter, String orderBy, Object... params) throws BGException {
        try {
            int pageSize = 0;
            int pageIndex = 0;

            if (page != null) {
                pageSize = page.getPageSize();
                pageIndex = page.getPageIndex();
            }

            if (pageIndex <= 0) {
                pageSize = 0;
            }

            List<B> result = listImpl(page, SQL_CALC_FOUND_ROWS + "*", null, filter, orderBy, params);
            return new Result<B>(result, page);
        }
        catch (SQLException e) {
            processException(e);
            return new Result<B>(Collections.<B>emptyList());
        }
    }

    /**
     * A filter is required, and a new statement is prepared on each call; only the first row is
     * mapped, and null means no row matched.
     */
    protected B get(String filter, Object... params) throws BGException {
        try (PreparedStatement ps = con.prepareStatement(SQL_SELECT + "*" + SQL_FROM + tableName + SQL_WHERE + filter)) {
            for (int i = 0; i < params.length; i++) {
                setStatementParam(ps, i + 1, params[i]);
            }

            ResultSet rs = ps.executeQuery();

            B result;
            if (rs.next()) {
                result = getFromRS(rs);
            }
            else {
                result = null;
            }

            rs.close();

            return result;
        }
        catch (SQLException e) {
            processException(e);
            return null;
        }
    }

    /**
     * Returns the affected row count from executeUpdate; a filter must be given, because it
     * follows WHERE directly.
     */
    protected int delete(String filter, Object... params) throws BGException {
        try (PreparedStatement ps = con.prepareStatement(SQL_DELETE + "FROM " + tableName + SQL_WHERE + filter)) {
            for (int i = 0; i < params.length; i++) {
                setStatementParam(ps, i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
        catch (SQLException e) {
            processException(e);
            return 0;
        }
    }

    /**
     * Wraps a ResultSet as a one-pass iterator that reads one row ahead: the constructor fetches
     * the first row, and each next maps the current row and then advances. It returns itself as
     * its Iterable, so a for-each loop over it works only once.
     */
    final public class ResultSetIterator implements Iterable<B>, Iterator<B>, Closeable {
        private final ResultSet rs;
        private boolean hasNext;
        private final Statement closeOnEndStatement;

        public ResultSetIterator(ResultSet rs) throws BGException {
            this(rs, null);
        }

        public ResultSetIterator(ResultSet rs, Statement closeOnEndStatement) throws BGException {
            this.rs = rs;
            this.closeOnEndStatement = closeOnEndStatement;
            try {
                hasNext = rs.next();
            }
            catch (SQLException e) {
                hasNext = false;
                throw new BGException(e);
            }
        }

        public boolean hasNext() {
            return hasNext;
        }

        public B next() {
            try {
                B result = getFromRS(rs);
                // Advancing right after mapping keeps hasNext accurate, and the resources are
                // closed as soon as the last row has been returned.
                if (!(hasNext = rs.next())) {
                    close();
                }
                return result;
            }
            catch (Exception e) {
                // Failures are rethrown unchecked because Iterator.next cannot declare
                // SQLException, and hasNext is cleared to stop further iteration.
                hasNext = false;
                throw new IllegalStateException(e);
            }
        }

        public void close() {
            try {
                if (closeOnEndStatement != null) {
                    closeOnEndStatement.close();
                    // Under JDBC, closing a statement also closes its current ResultSet, so rs is
                    // closed separately only when it came from a different statement.
                    if (closeOnEndStatement != rs.getStatement()) {
                        rs.close();
                    }
                }
                else {
                    rs.close();
                }

            }
            catch (SQLException e) {
                logger.error(e.getMessage(), e);
            }
        }

        public Iterator<B> iterator() {
            return this;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Hook for subclasses; by default it looks up the row by the id column.
     */
    protected B getImpl(int id) throws BGException, SQLException {
        return getById(id);
    }

    protected PreparedStatement getByIdPS = null;

    /**
     * The statement is prepared on first use and kept in getByIdPS for later calls until recycle;
     * returns null when no row has that id.
     */
    protected B getById(int id) throws BGException, SQLException {
        PreparedStatement ps = getByIdPS;
        if (ps == null) {
            ps = getByIdPS = con.prepareStatement(SQL_SELECT + "*" + SQL_FROM + tableName + " WHERE id=?");
        }
        ps.setInt(1, id);

        ResultSet rs = ps.executeQuery();

        B result;
        if (rs.next()) {
            result = getFromRS(rs);
        }
        else {
            result = null;
        }

        rs.close();

        return result;
    }

    /**
     * Hook for subclasses; by default it deletes the rows whose id column matches.
     */
    protected int deleteImpl(int id) throws BGException, SQLException {
        return delete("id=?", id);
    }

    protected abstract void updateImpl(B b) throws BGException, SQLException;

    /**
     * SQL errors from updateImpl are rethrown as BGException via processException.
     */
    public void update(B b) throws BGException {
        try {
            updateImpl(b);
        }
        catch (SQLException e) {
            processException(e);
        }
    }

    /**
     * Рекомендуется выполнять после окончания использования данного класса,
     * так-как класс кэширует статементы к mysql, что бы реже создавать их, но
     * если их не очистить, то возможны ошибки и обращение к данным по
     * неправильным статементам
     */
    public void recycle() throws BGException {
        // Both caches are closed and cleared, so the next list or by-id call prepares new
        // statements.
        try {
            if (getByIdPS != null) {
                getByIdPS.close();
                getByIdPS = null;
            }

            if (cachePS != null) {
                cachePS.close();
                cachePS = null;
                cacheWhat = null;
                cacheJoin = null;
                cacheFilter = null;
                cacheOrderBy = null;
                cachePaged = false;
            }
        }
        catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Получить sql для сортировки. Если fields или sort null, то возвращается
     * пустая строка.
     * 
     * @param sort
     *            value1:{0|1} , value-название поля в коллекции fields, 1-
     *            desc, 0- asc
     * 
     * 
     * @return строка вида: "\" order by v2 asc, v1 desc \""
     */
    public String getSQLOrder(List<String> sort, String[] fieldNames) {
        // Each entry has the form "field:flag"; an entry without exactly one colon, or naming a
        // field not in fieldNames, is skipped, and any flag other than "0" means DESC. For
        // example, ["name:1", "x:0", "id:0"] with fieldNames {"id", "name"} gives " ORDER BY name
        // DESC, id".
        StringBuilder order = new StringBuilder();
        if (sort != null) {
            for (String field : sort) {

                String[] data = field.split(":");

                if (data.length == 2) {

                    search: {
                        for (String fieldName : fieldNames) {
                            if (fieldName.equals(data[0])) {
                                if (order.length() > 0) {
                                    order.append(", ");
                                }
                                order.append(fieldName).append("0".equals(data[1]) ? "" : " DESC");
                                break search;
                            }
                        }
                    }
                }
            }
        }
        return order.length() > 0 ? SQL_ORDER.concat(order.toString()) : "";
    }

    /**
     * Lets the DAO be used in try-with-resources to release its cached statements; the connection
     * stays open.
     */
    @Override
    public void close() throws BGException {
        recycle();
    }
}
