/*
 * A mutable bean for one journal record of a change to a table row, with no logic beyond getters
 * and setters: it is filled field by field and read back the same way.
 */
package ru.seltevo.common.model;

import java.util.Date;

/**
 * Запись журнала изменений таблицы (&lt;tableName&gt;_log), см. LoggingAbstractManager.
 */
public class LogEntry
    extends Id
{
    /** 0 - добавление, 1 - изменение, 2 - удаление */
    private int action;
    private int contractId;
    private int objectId;
    private String description;
    /**
     * The user's id and name are set separately, and nothing here keeps them consistent with each
     * other.
     */
    private int userId;
    private String userName;
    /**
     * The Date is stored and returned as the same instance, not a copy.
     */
    private Date date;

    public int getAction()
    {
        return action;
    }

    /**
     * No range check is made, so values other than 0, 1 and 2 are stored as given.
     */
    public void setAction( int action )
    {
        this.action = action;
    }

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public int getObjectId()
    {
        return objectId;
    }

    public void setObjectId( int objectId )
    {
        this.objectId = objectId;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName( String userName )
    {
        this.userName = userName;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date )
    {
        this.date = date;
    }
}
