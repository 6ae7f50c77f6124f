/*
 * Runs a named method of a script class loaded through DynamicClassManager, passing plain
 * arguments and returning the method's result. A pooled database connection stays open for the
 * whole call. The name execute goes straight to the script's own execute method, together with the
 * setup and the connection. Any other name is looked up by reflection, and the arguments are
 * converted in place to the parameter types. Any exception is logged rather than thrown, and the
 * result found so far is returned, which is null if nothing has run yet.
 */
package seltevo.billing.server.util.exslt;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.script.server.dev.DynCodeXslt;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Исполнитель динамических скриптов.
 */
public class DynCodeExecuter
{
    private static final Logger logger = Logger.getLogger(DynCodeExecuter.class);

    /**
     * Выполнить метод в скрипте.
     *
     * @param dynClassName имя сгенерированного класса из исходного скрипта.
     * @param dynMethodName имя метода в скрипте.
     * @param args параметры.
     * @return возвращаемый результат.
     */
    public Object execute(String dynClassName, String dynMethodName, Object[] args) throws BGException
    {
    	DynCodeXslt script = DynamicClassManager.getInstance().newInstance(DynCodeXslt.class, dynClassName);
    	// A missing script instance or a blank method name gives null before any connection is
    	// taken.
    	if (script == null || Utils.isBlankString(dynMethodName))
        {
            return null;
        }

        Object result = null;
        // Try-with-resources returns the connection to the pool even when the call fails.
        try (Connection con = Setup.getSetup().getDBConnectionFromPool())
        {
            // если это метод execute(), то вызываем из класса исполнителя
            if (dynMethodName.equals("execute"))
                result = script.execute(Setup.getSetup(), con, args);
            //иначе ищем и подставляем в метод соответствующие параметры
            else {
                // Only methods declared in the script class itself are searched, not inherited
                // ones. Every method with the matching name is invoked, and the result of the last
                // one wins.
                List<Method> methods =  Arrays.asList(script.getClass().getDeclaredMethods());
                for (Method method : methods){
                    if (method.getName().equals(dynMethodName)){

                        Class<?>[] parameterTypes = method.getParameterTypes();
                        // The args array must hold at least as many entries as the method has
                        // parameters, or the call fails and is logged. The conversions overwrite
                        // the caller's array.
                        for (int i = 0; i < method.getParameterCount(); i++){
                            // For an Integer parameter the argument must be a Double and is
                            // truncated, so 2.7 becomes 2. A String parameter takes the argument's
                            // toString().
                            if (Integer.class.isAssignableFrom(parameterTypes[i]))
                                args[i] = (int) (double) args[i];

                            else if (Double.class.isAssignableFrom(parameterTypes[i]))
                                args[i] = (Double) args[i];

                            else if (String.class.isAssignableFrom(parameterTypes[i]))
                                args[i] = args[i].toString();
                        }

                        // The method is invoked on a fresh instance from loadClass, not on the
                        // script instance created above.
                        result = method.invoke(DynamicClassManager.getInstance()
                                .loadClass(dynClassName).newInstance(), args);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Failures are logged and swallowed, so callers see a null or partial result instead
            // of an exception.
            logger.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Each overload wraps its arguments in a new array, so the in-place conversions never reach
     * the caller's variables.
     */
    public Object execute(String dynClassName, String dynMethodName, Object args1) throws BGException
    {
        return execute(dynClassName, dynMethodName, new Object[] {args1});
    }

    public Object execute(String dynClassName, String dynMethodName, Object args1, Object args2) throws BGException
    {
        return execute(dynClassName, dynMethodName, new Object[] {args1, args2});
    }

    public Object execute(String dynClassName, String dynMethodName, Object args1, Object args2, Object args3) throws BGException
    {
        return execute(dynClassName, dynMethodName, new Object[] {args1, args2, args3});
    }

    public Object execute(String dynClassName, String dynMethodName, Object args1, Object args2, Object args3, Object args4) throws BGException
    {
        return execute(dynClassName, dynMethodName, new Object[] {args1, args2, args3, args4});
    }

    public Object execute(String dynClassName, String dynMethodName, Object args1, Object args2, Object args3, Object args4, Object args5) throws BGException
    {
        return execute(dynClassName, dynMethodName, new Object[] {args1, args2, args3, args4, args5});
    }

    public Object execute(String dynClassName, String dynMethodName, Object args1, Object args2, Object args3, Object args4, Object args5, Object args6) throws BGException
    {
        return execute(dynClassName, dynMethodName, new Object[] {args1, args2, args3, args4, args5, args6});
    }
}
