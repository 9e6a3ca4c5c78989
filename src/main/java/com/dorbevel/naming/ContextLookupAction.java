/*
 * Wraps a context lookup by string name as a PrivilegedAction, returning null instead of throwing
 * when the lookup fails with NamingException.
 */
package com.dorbevel.naming;

import java.security.PrivilegedAction;

import javax.naming.Context;
import javax.naming.NamingException;

class ContextLookupAction implements PrivilegedAction {

	private Context context;

	private String name;

	public ContextLookupAction(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public Object run() {
		try {
			return context.lookup(name);
		}
		catch (NamingException e) {
			return null;
		}
	}

}
