package seltevo.billing.server;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Base of the web actions that Executer runs: an action reads the request and fills rootNode.
 */
public abstract class ActionBase
{
	/**
	 * The request being served.
	 */
	protected HttpServletRequest request;

	/**
	 * The answer's root element, &lt;data status="ok"&gt; when the action starts.
	 */
	protected Element rootNode;

	public abstract void doAction()
		throws SQLException, BGException;
}
