package seltevo.billing.server.util;

/**
 * Base of the per-module configs that Setup.getConfig builds and caches. A subclass needs a public
 * (int mid, ParameterMap moduleSetup, Setup setup) constructor.
 */
public abstract class Config
{
}
