/*
 * Per-thread stack of context names kept in the log4j MDC under KEY, so a layout that prints that
 * entry shows the innermost name. push adds a name at the tail, pop removes the last one and get
 * reads it. On an empty stack, pop does nothing and get gives null.
 */
package ru.seltevo.common.logging;

import java.util.Deque;
import java.util.LinkedList;

import org.apache.log4j.MDC;

public class NestedContext
{
    public static final String KEY = "nestedContext";
    
    static {
        // Makes sure log4j is configured before the MDC is first used.
        Log4j.init();
    }
    
    final static InheritableThreadLocal<Deque<String>> nestedContext = new InheritableThreadLocal<Deque<String>>() {
        @Override
        protected Deque<String> initialValue()
        {
            @SuppressWarnings("serial")
            final LinkedList<String> result = new LinkedList<String>() {
                @Override
                public String toString()
                {
                    // Printing the deque through toString shows only the innermost name. An empty
                    // deque prints as null.
                    return peekLast();
                }
            };
            return result;
        }
        
        @Override
        public final Deque<String> childValue( final Deque<String> parentValue )
        {
            // A thread created after its parent used the stack gets its own copy of the stack as
            // it was at creation, so later pushes on either side stay apart.
            if( parentValue != null ) {
                @SuppressWarnings("serial")
                final LinkedList<String> result = new LinkedList<String>( parentValue ) {
                    @Override
                    public String toString()
                    {
                        return peekLast();
                    }
                };
                return result;
            }
            return null;
        }
    };
    
    final static ThreadLocal<Deque<String>> nestedContextWrapper = new ThreadLocal<Deque<String>>() {
        @Override
        protected Deque<String> initialValue()
        {
            // The first use in each thread puts the deque into the MDC once. Later pushes change
            // this same object, so the MDC entry stays current without another put.
            final Deque<String> result = nestedContext.get();
            MDC.put( KEY, result );
            return result;
        }
    };
    
    public static void push( final String name )
    {
        nestedContextWrapper.get().offer( name );
    }

    public static void pop()
    {
        nestedContextWrapper.get().pollLast();
    }

    public static String get()
    {
        return nestedContextWrapper.get().peekLast();
    }
}
