/*
 * Marks the response status as error when the checkedModule parameter is absent or
 * FileUtils.normalize1 returns a message for it, adding that message as text.
 */
package seltevo.billing.server.util.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.util.FileUtils;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionTemp extends ActionBase {

    public void doAction() throws SQLException, BGException {

    	String moduleName = request.getParameter("checkedModule");
    	String error = "";

    	// When the parameter is null, error stays empty, so the error node gets empty text.
    	if(moduleName == null || (error = FileUtils.getFileUtils().normalize1(moduleName)) != null) {
    		rootNode.setAttribute("status", "error");
			rootNode.appendChild(rootNode.getOwnerDocument().createTextNode(error));
		}
	}
}
