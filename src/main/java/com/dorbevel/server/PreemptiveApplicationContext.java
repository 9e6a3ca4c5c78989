package com.dorbevel.server;

import com.dorbevel.naming.FilterContext;

import javax.naming.Context;
import javax.naming.NamingException;

// ============================================================
//
// Description:
//
// This class extends the standard FilterContext to resolve to the
// application context of the current ThreadState. When the ThreadState
// has no context container, the current application client is used.
//
// ============================================================

public class PreemptiveApplicationContext extends FilterContext
{
    public PreemptiveApplicationContext()
    {
	// No fixed delegate is given; getContext() resolves one on every call.
	super(null);
    }

    protected Context getContext() throws NamingException
    {
        // Because the context is resolved per thread, one instance can serve different
        // applications on different threads.
        ThreadState state = ThreadState.getCurrentState();
        if (state == null || state.contextContainer == null)
        {
            // Fall back to the current application client
            if (state == null)
                throw new NamingException("Not in an application scope");
            state.contextContainer = ApplicationClient.getCurrentClient();
            if (ApplicationServer.instance == null)
                throw new NamingException("com.dorbevel.server.ApplicationInitialContextFactory should only be used inside Orion server environments. For client com.dorbevel.server.ApplicationClientInitialContextFactory or com.dorbevel.server.rmi.RMIInitialContextFactory should be used");
            // This rejects threads with no client and no application scope.
            if (state.getContextContainer() == null)
                throw new NamingException(
		    "Not in an application scope - start Orion with the -userThreads switch if using user-created threads");
        }

        return state.getContextContainer().getApplication().getContext();
    }
}
