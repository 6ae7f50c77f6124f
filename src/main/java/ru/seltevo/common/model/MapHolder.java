/*
 * JAXB wrapper that lets a map be marshalled as a "data" element through MapAdapters.MapAdapter.
 * The no-argument constructor starts with an empty HashMap. The other constructor keeps the given
 * map object itself, so later changes to that map show through getMap.
 */
package ru.seltevo.common.model;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.seltevo.common.xml.MapAdapters;

@XmlType( name = "mapHolder" )
public class MapHolder< K, V >
{
    private Map< K, V > map;
    
    public MapHolder()
    {
        this.map = new HashMap< K, V >();
    }
    
    public MapHolder( final Map< K, V > map )
    {
        this.map = map;
    }
    
    @XmlElement( name = "data" )
    @XmlJavaTypeAdapter( MapAdapters.MapAdapter.class )
    public Map< K, V > getMap()
    {
        return map;
    }
    
    public void setMap( final Map< K, V > map )
    {
        this.map = map;
    }
}
