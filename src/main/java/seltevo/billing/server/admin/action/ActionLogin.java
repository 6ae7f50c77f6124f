package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;

/**
 * The page BGAuthFilter forwards to when a request carries no login: answers status="error" with
 * the filter's request attributes error, userName and lockTime.
 */
public class ActionLogin
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		rootNode.setAttribute( "status", "error" );
		for( String name : new String[] { "error", "userName", "lockTime" } )
		{
			Object value = request.getAttribute( name );
			if( value instanceof Date )
			{
				value = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" ).format( (Date)value );
			}
			if( value != null )
			{
				rootNode.setAttribute( name, value.toString() );
			}
		}
	}
}
