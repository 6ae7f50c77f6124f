package seltevo.billing.server.admin.action;

/**
 * The page BGAuthFilter forwards to when a login fails: answers as ActionLogin does.
 */
public class ActionAuthError
	extends ActionLogin
{
}
