/*
 * DAO base that writes a journal row when a record is deleted, or saved in a state unequal to the
 * stored one. Each row holds the acting user, an optional contract id and the object id. delete
 * and update build a LogEntry and pass it to makeLogEntry, which creates the journal table on
 * first use and inserts the row. logListByCid and logListByOid read entries back through
 * logEntryList and readLogEntryFromRS. A table-created flag shared through Setup limits the table
 * checks.
 */
package ru.seltevo.common.model;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;

/**
 * Абстрактный DAO с журналированием изменений в таблицу &lt;tableName&gt;_log.
 * Действия в журнале: 0 - добавление, 1 - изменение, 2 - удаление.
 */
public abstract class LoggingAbstractManager< B extends Id >
    extends ru.seltevo.common.dao.AbstractIdDao< B >
{
    /**
     * User id stored in the uid column of every entry this instance writes. It is 0 when not
     * given.
     */
    protected int userId = 0;
    
    public LoggingAbstractManager( Connection con, int mid, String tableName, int userId )
    {
        // A null date is passed through to the dated constructor.
        this( con, mid, tableName, null, userId );
    }
    
    public LoggingAbstractManager( Connection con, int mid, String tableName, Date date, int userId )
    {
        super( con, mid, tableName, date );
        this.userId = userId;
    }
    
    private String getCreateLogTableQuery()
    {
        // Uses MySQL syntax (backquoted names, AUTO_INCREMENT). The journal table is the DAO's
        // table name with "_log" appended, so "item" gives "item_log".
        return "CREATE TABLE " + tableName + "_log"
                + " ( id int  NOT NULL AUTO_INCREMENT, "
                + " `uid` INT  NOT NULL DEFAULT 0, "
                + " `cid` INT  NOT NULL DEFAULT 0, "
                + " `oid` INT  NOT NULL DEFAULT 0, "
                + " `description` TEXT , "
                + " `action` INT  NOT NULL DEFAULT 0, "
                + " `dt` TIMESTAMP,  "
                + " PRIMARY KEY (`id`) )";
    }
    
    @Override
    public int delete( int id )
        throws BGException
    {
        // The record is loaded before deletion, so its toString text can serve as the entry
        // description.
        final B b = get( id );
        
        LogEntry le = new LogEntry();
        le.setAction( 2 );
        // Records that implement Contractable give their contract id; all others log 0.
        le.setContractId( b instanceof Contractable ? ((Contractable) b).getContractId() : 0 );
        le.setDescription( b.toString() );
        le.setUserId( userId );
        le.setObjectId( b.getId() );
        
        // The entry is inserted before the row is removed.
        makeLogEntry( le );
        return super.delete( id );
    }
    
    @Override
    public void update( B b )
        throws BGException
    {
        // A positive id means an existing record (action 1); otherwise the save creates one
        // (action 0).
        final int action = b.getId() > 0 ? 1 : 0;
        B old = null;
        if( action == 1 ) {
            // The stored copy is read before saving, because afterwards it would already hold the
            // new state.
            old = get( b.getId() );
        }
        
        super.update( b );
        
        // The id is tested again after saving, so a new record is logged only if the save left it
        // with a positive id. For a new record old is null, and Id.equals answers false for null,
        // so its entry is written. For an existing record, whether an entry is written depends on
        // how B defines equals.
        if( b.getId() > 0 && ! b.equals( old ) ) {
            LogEntry le = new LogEntry();
            le.setAction( action );
            le.setContractId( b instanceof Contractable ? ((Contractable) b).getContractId() : 0 );
            le.setDescription( b.toString() );
            le.setUserId( userId );
            le.setObjectId( b.getId() );
            
            makeLogEntry( le );
        }
    }
    
    private void makeLogEntry( LogEntry le )
        throws BGException
    {
        try {
            // The flag in Setup makes checkTable run for a table only until the flag is recorded.
            if( ! Setup.getSetup().getBoolean( "created.log." + tableName, false ) ) {
                ServerUtils.checkTable( con, tableName + "_log", getCreateLogTableQuery() );
                Setup.getSetup().putObject( "created.log." + tableName, true );
            }
            final StringBuilder insertLog = new StringBuilder();
            insertLog.append( "INSERT INTO " );
            insertLog.append( tableName );
            // dt is filled from the database clock through NOW(), not by the application.
            insertLog.append( "_log(dt, uid, cid, oid, description, action) VALUES(NOW(),?,?,?,?,?)" );
            
            try( final PreparedStatement ps = con.prepareStatement( insertLog.toString() ) ) {
                ps.setInt( 1, le.getUserId() );
                ps.setInt( 2, le.getContractId() );
                ps.setInt( 3, le.getObjectId() );
                ps.setString( 4, le.getDescription() );
                ps.setInt( 5, le.getAction() );
                ps.executeUpdate();
            }
        }
        catch (SQLException ex) {
            // SQL failures reach callers wrapped in BGException.
            throw new BGException( ex );
        }
    }
    
    public List< LogEntry > logListByCid( int cid )
        throws BGException
    {
        return logEntryList( "cid=?", cid );
    }
    
    public List< LogEntry > logListByOid( int oid )
        throws BGException
    {
        return logEntryList( "oid=?", oid );
    }
    
    /**
     * where must contain exactly one placeholder, and value is bound to it.
     */
    private List< LogEntry > logEntryList( String where, int value )
        throws BGException
    {
        final List< LogEntry > result = new ArrayList< LogEntry >();
        
        try {
            if( ! Setup.getSetup().getBoolean( "created.log." + tableName, false ) ) {
                ServerUtils.checkTable( con, tableName + "_log", getCreateLogTableQuery() );
                Setup.getSetup().putObject( "created.log." + tableName, true );
            }
            final StringBuilder query = new StringBuilder( 100 );
            query.append( "SELECT * FROM " );
            query.append( tableName );
            query.append( "_log WHERE " );
            query.append( where );
            // Newest entries come first.
            query.append( " ORDER BY dt DESC" );
            
            try( PreparedStatement ps = con.prepareStatement( query.toString() ) ) {
                ps.setInt( 1, value );
                final ResultSet rs = ps.executeQuery();
                while( rs.next() ) {
                    result.add( readLogEntryFromRS( rs ) );
                }
                rs.close();
            }
        }
        catch (SQLException ex) {
            throw new BGException( ex );
        }
        
        return result;
    }
    
    private LogEntry readLogEntryFromRS( ResultSet rs )
        throws SQLException
    {
        final LogEntry le = new LogEntry();
        le.setId( rs.getInt( "id" ) );
        le.setAction( rs.getInt( "action" ) );
        le.setContractId( rs.getInt( "cid" ) );
        le.setObjectId( rs.getInt( "oid" ) );
        le.setDescription( rs.getString( "description" ) );
        le.setUserId( rs.getInt( "uid" ) );
        le.setDate( TimeUtils.convertTimestampToDate( rs.getTimestamp( "dt" ) ) );
        // The user name is looked up in UserMap by the stored uid.
        le.setUserName( UserMap.getUser( le.getUserId() ).getName() );
        return le;
    }
}
