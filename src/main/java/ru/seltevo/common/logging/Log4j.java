/*
 * Configures log4j once, when the class is first loaded; init() is empty and exists only to
 * trigger that loading. The static block sets the JAXP TransformerFactory to Xalan's, derives
 * log.dir.path from ./log when it is unset, loads and watches the configuration file, then sets
 * one ActiveMQ logger to INFO.
 */
package ru.seltevo.common.logging;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

public class Log4j
{
    static {
        System.setProperty( "javax.xml.transform.TransformerFactory", "org.apache.xalan.processor.TransformerFactoryImpl" );
        try {
            String logDirPath = System.getProperty( "log.dir.path", null );
            // An explicit log.dir.path is left untouched. A derived path ends with a separator.
            if( logDirPath == null ) {
                // Проверяем существование директории log/
                File logDir = new File( "log" );
                if( logDir.exists() && logDir.isDirectory() ) {
                    // если она существует, то в переменную log.dir.path пишем ее абсолютный путь
                    System.setProperty( "log.dir.path", logDir.getAbsolutePath() + File.separator );
                }
            }
            String log4j = System.getProperty( "log4j.configuration", "log4j.xml" );
            // Names ending in "xml" go to the DOM configurator, and all others are read as
            // properties. Both are re-read every 10 seconds.
            if( log4j.endsWith( "xml" ) ) {
                DOMConfigurator.configureAndWatch( log4j, 10000 );
            } else {
                PropertyConfigurator.configureAndWatch( log4j, 1000 * 10 );
            }
            Logger.getLogger( "org.apache.activemq.transport.AbstractInactivityMonitor" ).setLevel( Level.INFO );
        } catch (Throwable t) {
            // Errors are only printed, so the class still loads and init() still returns.
            t.printStackTrace();
        }
    }

    public static void init()
    {
        //Нужно для однократной инициализации
    }
}
