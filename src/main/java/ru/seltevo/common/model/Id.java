/*
 * Base value type holding an integer id. Identity is defined by that id together with the exact
 * runtime class. Static helpers turn lists, arrays and collections of such objects into id maps,
 * id sets or id lists. The field is JAXB-transient, so the id is written once, as the attribute
 * from getId.
 */
package ru.seltevo.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "id" )
public class Id
    implements Serializable, Idable
{
    @XmlTransient
    protected int id;
    
    public Id()
    {
    }
    
    protected Id( int id )
    {
        this.id = id;
    }
    
    @Override
    @XmlAttribute
    public int getId()
	{
        return id;
    }
    
    public void setId( int value )
	{
        this.id = value;
    }
    
    @Override
    public int hashCode()
    {
        // Equal objects share an id, so the id itself is a consistent hash. Objects of different
        // classes with the same id share a hash but are not equal.
        return id;
    }
    
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        // Comparing exact classes rather than using instanceof keeps two subclasses with the same
        // id unequal and keeps equals symmetric.
        if( getClass() != obj.getClass() )
            return false;
        if( id != ((Id)obj).id )
            return false;

        return true;
    }


    /**
     * Преобразование списка объектов в отображение по идентификатору
     */
    public static <K extends Id> Map<Integer, K> newMap( final List<K> list ) {
        // The map gets 10 slots of extra capacity. When ids repeat, the later element replaces the
        // earlier one.
        final Map<Integer, K> result = new HashMap<Integer, K>( list.size() + 10 );
        // Random-access lists are read by index to skip the iterator; other lists are walked by
        // iteration.
        if( list instanceof RandomAccess ) {
            for( int i = 0, size = list.size(); i < size; i++ ) {
                final K k = list.get( i );
                result.put( k.getId(), k );
            }
        } else {
            for( final K k : list ) {
                result.put( k.getId(), k );
            }
        }
        return result;
    }

    /**
     * Преобразование массива объектов в множество идентификаторов
     */
    public static <K extends Id> Set<Integer> newIdSet( K[] list ) {
        // Repeated ids collapse into one entry.
        final Set<Integer> result = new HashSet<Integer>( list.length );
        for( int i = 0, size = list.length; i < size; i++ ) {
            result.add( list[i].getId() );
        }
        return result;
    }

    /**
     * Преобразование коллекции в множество идентификаторов
     */
    public static Set<Integer> newIdSet( Collection<? extends Id> list ) {
        final Set<Integer> result = new HashSet<Integer>( list.size() );
        for( final Id k : list ) {
            result.add( k.getId() );
        }
        return result;
    }
   
    public static <K extends Id> Set<Integer> newIdSet( K entity ) {
        final Set<Integer> result = new HashSet<Integer>( 1 );
        result.add( entity.getId() );
        return result;
    }
   

    /**
     * Преобразование списка в множество идентификаторов
     */
    public static Set<Integer> newIdSet( List<? extends Id> list ) {
        final Set<Integer> result = new HashSet<Integer>( list.size() );
        if( list instanceof RandomAccess ) {
            for( int i = 0, size = list.size(); i < size; i++ ) {
                result.add( list.get( i ).getId() );
            }
        } else {
            for( final Id k : list ) {
                result.add( k.getId() );
            }
        }
        return result;
    }

    public static List<Integer> newIdList( Collection<? extends Id> list )
    {
        // Unlike the set helpers, this keeps the collection's order and any repeated ids.
        final List<Integer> result = new ArrayList<Integer>( list.size() );
        for( final Id k : list ) {
            result.add( k.getId() );
        }
        return result;
    }
    
    @Override
    public String toString()
    {
    StringBuilder buf = new StringBuilder();
    buf.append("{ \"id\" : ");
    buf.append(getId());
    buf.append(" }");
    // Gives JSON-like text, for example { "id" : 7 }.
    return buf.toString();
    }

}
