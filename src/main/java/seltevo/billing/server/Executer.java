/*
 * Serves each GET or POST by building a fresh DOM document with root <data status="ok">, creating
 * an ActionBase subclass chosen by the module and action parameters, handing it the request and
 * root, and writing the document out as UTF-8 XML. An unknown action or any exception from the
 * action sets status="error" and puts the message as the root's text, and the response is still
 * written. Without an action parameter the empty ok document is returned.
 */
package seltevo.billing.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Servlet running the web action named by the module and action parameters and answering its
 * document as XML.
 */
public class Executer
	extends HttpServlet
{
	private static final Logger log = Logger.getLogger( Executer.class );

	@Override
	protected void doGet( HttpServletRequest request, HttpServletResponse response )
		throws ServletException, IOException
	{
		Document doc;
		try
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch( ParserConfigurationException e )
		{
			throw new ServletException( e );
		}
		Element rootNode = doc.createElement( "data" );
		rootNode.setAttribute( "status", "ok" );
		doc.appendChild( rootNode );

		String module = request.getParameter( "module" );
		String action = request.getParameter( "action" );
		if( action != null && action.length() > 0 )
		{
			String error;
			try
			{
				ActionBase actionBase = newAction( module, action );
				if( actionBase != null )
				{
					// Both fields must be set before doAction, which reads them; newAction builds
					// a new instance per call, so these fields are not shared between requests.
					actionBase.request = request;
					actionBase.rootNode = rootNode;
					actionBase.doAction();
					error = null;
				}
				else
				{
					error = "Unknown action: module=" + module + ", action=" + action;
					log.warn( error );
				}
			}
			catch( Exception e )
			{
				log.error( "module=" + module + ", action=" + action + ": " + e.getMessage(), e );
				// An exception created without a message falls back to toString, which gives at
				// least its class name, so the error text is never null.
				error = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			if( error != null )
			{
				rootNode.setAttribute( "status", "error" );
				rootNode.appendChild( doc.createTextNode( error ) );
			}
		}

		response.setContentType( "text/xml; charset=UTF-8" );
		// Serializes through DOM Load and Save; the encoding set on the LSOutput makes both the
		// XML declaration and the bytes UTF-8, matching the content type.
		DOMImplementationLS ls = (DOMImplementationLS)doc.getImplementation().getFeature( "LS", "3.0" );
		LSSerializer serializer = ls.createLSSerializer();
		LSOutput output = ls.createLSOutput();
		output.setEncoding( "UTF-8" );
		output.setByteStream( response.getOutputStream() );
		serializer.write( doc, output );
	}

	@Override
	protected void doPost( HttpServletRequest request, HttpServletResponse response )
		throws ServletException, IOException
	{
		doGet( request, response );
	}

	/**
	 * module=M&amp;action=A gives seltevo.billing.server.M.action.ActionA, A's first letter upper
	 * case; null when there is no such action.
	 */
	private ActionBase newAction( String module, String action )
		throws Exception
	{
		if( module == null || module.length() == 0 )
		{
			return null;
		}
		// For module=admin and action=login this gives
		// seltevo.billing.server.admin.action.ActionLogin; action is never empty here because
		// doGet checks its length first.
		String className = "seltevo.billing.server." + module + ".action.Action"
			+ Character.toUpperCase( action.charAt( 0 ) ) + action.substring( 1 );
		Class<?> clazz;
		try
		{
			clazz = Class.forName( className, true, Executer.class.getClassLoader() );
		}
		catch( ClassNotFoundException e )
		{
			return null;
		}
		if( !ActionBase.class.isAssignableFrom( clazz ) )
		{
			return null;
		}
		return (ActionBase)clazz.getDeclaredConstructor().newInstance();
	}
}
