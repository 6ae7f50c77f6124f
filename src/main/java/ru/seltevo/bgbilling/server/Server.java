package ru.seltevo.bgbilling.server;

import seltevo.billing.common.protocol.barcode.Handler;
import seltevo.billing.server.Executer;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.logging.Log4j;
import ru.seltevo.common.server.filters.BGAuthFilter;

/**
 * The server program Boot starts: settings, user cache, barcode URLs and the embedded Tomcat with
 * BGAuthFilter and the Executer servlet.
 */
public class Server
{
	private static final Logger log;

	static
	{
		// log4j is set up (log.dir.path first) before the first logger is taken
		Log4j.init();
		log = Logger.getLogger( Server.class );
	}

	private static volatile Tomcat tomcat;

	/**
	 * "start" starts the server and returns only once exit() has stopped it.
	 */
	public static void main( String[] args )
		throws Exception
	{
		if( args.length == 0 || !"start".equals( args[0] ) )
		{
			System.out.println( "Usage: Server start" );
			return;
		}

		Setup setup = new Setup( "data.data" );
		Setup.setSetup( setup );
		UserMap.initUserMap( setup );

		TomcatURLStreamHandlerFactory.getInstance().addUserFactory( protocol -> "barcode".equals( protocol ) ? new Handler() : null );

		int port = setup.getInt( "web.port", 8080 );
		Tomcat server = new Tomcat();
		server.setBaseDir( new File( setup.getTempDirPath(), "tomcat." + port ).getAbsolutePath() );
		server.setPort( port );
		server.getConnector();

		Context context = server.addContext( "", null );
		// classes of the web part come from the loader Boot made, not from the system class path
		context.setParentClassLoader( Server.class.getClassLoader() );
		context.setRequestCharacterEncoding( "UTF-8" );

		FilterDef filterDef = new FilterDef();
		filterDef.setFilterName( "BGAuthFilter" );
		filterDef.setFilter( new BGAuthFilter() );
		context.addFilterDef( filterDef );
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName( "BGAuthFilter" );
		filterMap.addURLPattern( "/webexecuter" );
		context.addFilterMap( filterMap );

		Tomcat.addServlet( context, "Executer", new Executer() );
		context.addServletMappingDecoded( "/pubexecuter", "Executer" );
		context.addServletMappingDecoded( "/webexecuter", "Executer" );

		tomcat = server;
		server.start();
		log.info( "Server started on port " + port );

		server.getServer().await();
		log.info( "Server stopped" );
	}

	/**
	 * Stops the server that main started; nothing when none runs.
	 */
	public static void exit()
	{
		Tomcat server = tomcat;
		tomcat = null;
		if( server != null )
		{
			log.info( "Stopping server..." );
			try
			{
				server.stop();
				server.destroy();
			}
			catch( LifecycleException e )
			{
				log.error( e.getMessage(), e );
			}
		}
	}
}
