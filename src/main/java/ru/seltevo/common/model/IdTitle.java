/*
 * Pairs an integer id, passed to the superclass constructor, with a title that JAXB writes as an
 * XML attribute through its getter.
 */
package ru.seltevo.common.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Объект с идентификатором и названием.
 */
public class IdTitle
    extends Id
{
    /**
     * Marked transient so JAXB binds the title only once, through the annotated getter, and not
     * through the field as well.
     */
    @XmlTransient
    protected String title;

    public IdTitle()
    {
    }

    public IdTitle( int id, String title )
    {
        super( id );
        this.title = title;
    }

    @XmlAttribute
    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }
}
