/*
 * Log4j filter that denies an event when the MDC entry under key holds a value the configuration
 * does not list. Events without that entry pass on as NEUTRAL, as do events whose logger name
 * equals the whole configured value.
 */
package ru.seltevo.common.logging;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class Log4JMDCFilter
    extends Filter
{
    protected String key;
    
    protected String value = "";
    
    protected Set<String> filterSet;
    
    @Override
    public int decide( LoggingEvent e )
    {
        final Object o = e.getMDC( key );
        if( o != null ) {
            final String val = o.toString();
            // DENY needs all three conditions: the value differs from the whole configured text,
            // it is missing from the split parts, and the logger name differs from that text.
            if( val != null && !value.equals( val ) && !filterSet.contains( val ) && !e.getLoggerName().equals( value ) ) {
                return Filter.DENY;
            }
            return Filter.NEUTRAL;
        }
        return Filter.NEUTRAL;
    }
    
    public String getKey()
    {
        return key;
    }
    
    public void setKey( String key )
    {
        this.key = key;
    }
    
    public String getValue()
    {
        return value;
    }
    
    public void setValue( String value )
    {
        this.filterSet = new HashSet<String>();
        if( value != null ) {
            // Parts are split on whitespace, commas or semicolons together with surrounding
            // spaces, so "a, b;c" gives a, b and c. filterSet is built only here.
            for( String filter : value.split( "\\s*[\\s,;]\\s*" ) ) {
                this.filterSet.add( filter.intern() );
            }
        }
        this.value = value != null ? value.intern() : "";
    }
}
