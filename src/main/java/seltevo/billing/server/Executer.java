package seltevo.billing.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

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
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element rootNode = doc.createElement( "data" );
			rootNode.setAttribute( "status", "ok" );
			doc.appendChild( rootNode );

			String module = request.getParameter( "module" );
			String action = request.getParameter( "action" );
			if( action != null && action.length() > 0 )
			{
				try
				{
					ActionBase actionBase = newAction( module, action );
					actionBase.request = request;
					actionBase.rootNode = rootNode;
					actionBase.doAction();
				}
				catch( Exception e )
				{
					log.error( "module=" + module + ", action=" + action + ": " + e.getMessage(), e );
					rootNode.setAttribute( "status", "error" );
					rootNode.appendChild( doc.createTextNode( e.getMessage() != null ? e.getMessage() : e.toString() ) );
				}
			}

			response.setContentType( "text/xml; charset=UTF-8" );
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
			transformer.transform( new DOMSource( doc ), new StreamResult( response.getOutputStream() ) );
		}
		catch( IOException e )
		{
			throw e;
		}
		catch( Exception e )
		{
			throw new ServletException( e );
		}
	}

	@Override
	protected void doPost( HttpServletRequest request, HttpServletResponse response )
		throws ServletException, IOException
	{
		doGet( request, response );
	}

	/**
	 * module=M&amp;action=A gives seltevo.billing.server.M.action.ActionA, A's first letter upper
	 * case; anything else is an unknown action.
	 */
	private ActionBase newAction( String module, String action )
		throws Exception
	{
		String className = "seltevo.billing.server." + module + ".action.Action"
			+ Character.toUpperCase( action.charAt( 0 ) ) + action.substring( 1 );
		Class<?> clazz;
		try
		{
			clazz = Class.forName( className, true, Executer.class.getClassLoader() );
		}
		catch( ClassNotFoundException e )
		{
			clazz = null;
		}
		if( module == null || clazz == null || !ActionBase.class.isAssignableFrom( clazz ) )
		{
			throw new IllegalArgumentException( "Unknown action: module=" + module + ", action=" + action );
		}
		return (ActionBase)clazz.getDeclaredConstructor().newInstance();
	}
}
