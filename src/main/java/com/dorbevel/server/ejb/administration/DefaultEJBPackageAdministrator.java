/*
 * Builds an administration wrapper for each bean in a deployed EJB package. getBeans walks the
 * package's bean descriptors and picks a wrapper by descriptor type. Entity and session beans get
 * their home by a lookup in the container application's naming context, using the descriptor's
 * location. Message-driven beans get their home from the package deployment, keyed by bean name. A
 * failed naming lookup aborts the whole call instead of skipping that bean.
 */
package com.dorbevel.server.ejb.administration;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.EJBPackageDeployment;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingException;

public class DefaultEJBPackageAdministrator implements EJBPackageAdministrator {

	
	private EJBContainer container;
	private EJBPackageDeployment ejbPackageDeployment;
	
	
	public DefaultEJBPackageAdministrator(EJBContainer container, EJBPackageDeployment ejbPackageDeployment) {
		this.container = container;
		this.ejbPackageDeployment = ejbPackageDeployment;
	}


	/**
	 * Returns the shared empty list when there is no deployment. Returns a new, possibly empty
	 * list when the package or its bean list is null. Descriptors of any other type are skipped
	 * without error.
	 */
	public List getBeans() throws InstantiationException {
		if (this.ejbPackageDeployment == null) {
			return Collections.EMPTY_LIST;
		}
		List response = new ArrayList();
		EJBPackage ejbPackage = this.ejbPackageDeployment.getPackage();
		if (ejbPackage != null) {
			List beans = ejbPackage.getBeans();
			if (beans != null) {
				for (int i = 0; i < beans.size(); i++) {
					BeanDescriptor bean = (BeanDescriptor) beans.get(i);
					if (bean instanceof EntityBeanDescriptor) {
						try {
							// The object bound at the descriptor's location must be an
							// AbstractEJBHome, otherwise the cast throws ClassCastException.
							response.add(new DefaultEntityBeanAdministrator((EntityBeanDescriptor) bean,(AbstractEJBHome) this.container.getApplication().getContext().lookup(((EntityBeanDescriptor) bean).getLocation())));
						} catch (NamingException e) {
							// Only the message of the NamingException is carried over, since
							// java.lang.InstantiationException takes just a message.
							throw new InstantiationException("Error looking up EJBHome in the namespace: " + e.getMessage());
						}
					} else if (bean instanceof SessionBeanDescriptor) {
						try {
							response.add(new DefaultSessionBeanAdministrator((SessionBeanDescriptor) bean,(AbstractEJBHome) this.container.getApplication().getContext().lookup(((SessionBeanDescriptor) bean).getLocation())));
						} catch (NamingException e) {
							throw new InstantiationException("Error looking up EJBHome in the namespace: " + e.getMessage());
						}
					} else if (bean instanceof MessageDrivenBeanDescriptor) {
						// No naming lookup here: the home comes from the package's deployment by
						// the bean's name.
						response.add(new DefaultMessageDrivenBeanAdministrator((MessageDrivenBeanDescriptor) bean,ejbPackage.getDeployment().getMessageDrivenHome(bean.getName())));
					}
				}
				return response;
			}
		}
		return response;
	}


	public void uninstall(boolean deleteFiles) throws RemoteException {
	}
}
