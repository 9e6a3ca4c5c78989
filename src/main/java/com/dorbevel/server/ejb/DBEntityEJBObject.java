/*
 * Base for pooled entity wrappers that keeps the link to the per-key pool and the home.
 * releaseResource returns the wrapper to its pool. When IIOP generation is on, createObjectKey
 * builds the object key from the home's application name and binding path, the serialized primary
 * key, and an id from the home.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.util.ReleasableResource;
import com.oracle.iiop.server.IIOPUtil;
import com.sun.corba.ee.internal.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

/**
 * Base class of the db wrapped EJBObjects. It has all the information
 * needed to manage the corresponding per primary key pools of the EJBHome.
 */
abstract public class DBEntityEJBObject extends EntityEJBObject
				implements ReleasableResource
{
	/**
	 * True while the pool has the wrapper handed out; the pool sets and clears it under its lock.
	 */
	boolean				beingUsed= false;
	DBEntityWrapperPool pkPool;
	public 	boolean		needToActivate= false;
	public Object		pKey;
	DBEntityEJBHome		home;
	
	boolean				dbEntityObjectDebug= false;
	int					oldLevel= 2;
	
	public
	DBEntityEJBObject()
	{
		newMode= true;
	}

	public
	DBEntityEJBObject(DorbevelEntityContext ctx, boolean fSkipPSession,
					  boolean fStateless)
	{
		super(ctx, fSkipPSession, fStateless);
		newMode= true;
	}
	
	public
	DBEntityEJBObject(DorbevelEntityContext ctx, boolean fActiveTxCtx)
	{
		newMode= true;
	}

	abstract protected void reActivateNew()
			throws RemoteException;
	 /**
	  *  This is called when the object is released for reuse
	  */

	public final synchronized void
	releaseResource()
	{
		try
		{
			if (pkPool != null)
				pkPool.releaseWrapperInstance(this);
		} catch (Throwable t)
		{
			log("Caught exception while trying to release " +
						"a wrapper back to the pool:", t);
		}
	}

	public void
	setPool(DBEntityWrapperPool pool)
	{
		pkPool= pool;
	}

	public void
	debug(String str)
	{
		if (dbEntityObjectDebug)
		{
			System.out.println("DBEntityEJBObject: " + this + ": " + str);
		}
	}

	
	protected void
	finalize()
	{
		if (pkPool != null)
			pkPool.debug("In the finalize method of object: " + this);
		super.finalize();

		// cleaning up
		if (pkPool != null)
			pkPool.releaseWrapperInstance(this);

		deactivateObject();
	}
	
	public boolean
	isBeingUsed()
	{
		return beingUsed;
	}

	protected void
	createObjectKey()
	{
		// With IIOP generation off, ejbKey is left as it is.
		if (Compilation.iiopGen)
		{
			ejbKey= IIOPUtil.createEJBKey(IIOPUtil.ENTITY_OBJECT_ID, createInstanceKey());
		}
	}

	private byte[]
	createInstanceKey()
	{
		try
		{
			byte[] appName= 
				home.appName.getBytes();
			byte[] tmp= 
				home.bindingPath.getBytes();
			ByteArrayOutputStream bos= new ByteArrayOutputStream();
			ObjectOutputStream ostream= new ObjectOutputStream(bos);
			ostream.writeObject(pKey);
			byte[] sk= bos.toByteArray();
			// Each part is preceded by a four-byte length, and an eight-byte id ends the key. For
			// an application name of 3 bytes, a path of 5 and a serialized key of 10, the array is
			// 38 bytes: the path length goes at 7, the key length at 16, and the id at 30.
			instanceKey= new byte[4+appName.length+4+tmp.length+4+sk.length+8];
			
			//
			// Layout: length-prefixed application name, binding path and
			// serialized primary key, followed by a unique id
			//
			int offset = tmp.length;
			Utility.intToBytes(appName.length, instanceKey, 0);
			System.arraycopy(appName, 0, instanceKey, 4, appName.length);
			Utility.intToBytes(tmp.length, instanceKey, 4+appName.length);
			System.arraycopy(tmp, 0, instanceKey,
				4+appName.length+4, offset);
				
			offset += (4+appName.length+4);
			Utility.intToBytes(sk.length, instanceKey, offset);
			offset += 4;
			System.arraycopy(sk, 0, instanceKey, offset, sk.length);
			offset += sk.length;
			// The id from the home keeps two keys for the same primary key distinct.
			Utility.longToBytes(home.getNextID(), instanceKey, offset);

		} catch (Exception e)
		{
			// On failure only a message is printed, and the field is returned as it stands, null
			// if allocation was never reached.
			System.out.println("Error creating the instance key for " + pKey);
		}
		return instanceKey;
	}

	byte[]	instanceKey= null;
	private long lastUsed;

}
