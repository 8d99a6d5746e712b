/* Stand-in for the billing host: the context bound to the current thread. */
package ru.seltevo.common.worker;

public class ThreadContext
{
    private static final ThreadLocal<ThreadContext> CURRENT = new ThreadLocal<>();

    /** The current thread's context, or null. */
    @SuppressWarnings( "unchecked" )
    public static <C extends ThreadContext> C get()
    {
        return (C)CURRENT.get();
    }

    public static void set( ThreadContext context )
    {
        CURRENT.set( context );
    }
}
