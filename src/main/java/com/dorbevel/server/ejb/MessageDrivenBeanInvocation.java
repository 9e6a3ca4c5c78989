/*
 * Runs one message-driven bean delivery on a worker thread. It binds the user and the home to the
 * current ThreadState and gets a bean instance from the home. Depending on home.startTX and
 * whether a server session was given, it creates a transaction, resumes the session's transaction
 * or runs without one, and then calls onMessage. Without a server session, releasing the instance
 * may return a queued invocation, and the loop then delivers that invocation's message and user on
 * the same thread. The finally blocks end any transaction, release the server session and
 * instance, and reset the thread state; the handler is then returned to the home unless the run
 * already counts it as returned.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.jms.OrionServerSession;

import javax.ejb.MessageDrivenBean;
import javax.jms.MessageListener;

public class MessageDrivenBeanInvocation implements Runnable {
	private MessageDrivenHome home;
	private javax.jms.Message message;
	private User user;
	// Set when OJMS delivers the message through a server session; null for Orion JMS
	private OrionServerSession serversession;

	public MessageDrivenBeanInvocation(MessageDrivenHome home, OrionServerSession session, javax.jms.Message message, User user) {
		this.home = home;
		this.message = message;
		this.user = user;
		this.serversession = session;
	}

	public void run() {
		if (com.dorbevel.server.ApplicationServer.DEBUG)
			System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "MessageDrivenBeanInvocation::run: InvocationThread; begin");
		MessageDrivenBean bean = null;
		ThreadState state = ThreadState.getCurrentState();
		boolean releaseBean_flag = false;
		// With a server session the handler is treated as already returned, so returnOrReuse is
		// skipped at the end; the finally block calls releaseInstance or decrementActiveHandlers
		// for it instead.
		boolean returnedHandler = false;
		if (serversession != null)
			returnedHandler = true;
		try {
			// The user and context container are set before getInstance, so bean creation already
			// runs with this caller's identity and this home as context.
			state.user = user;
			state.contextContainer = home;
			try {
				if (home.startTX == true) {
					if (com.dorbevel.server.ApplicationServer.DEBUG)
						System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "MessageDrivenBeanInvocation::run: CMT");
					if (serversession != null) {
						if (com.dorbevel.server.ApplicationServer.DEBUG)
							System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "MessageDrivenBeanInvocation::run: OJMS; ServerSession txn=" + serversession.getTransaction());
						try {
							bean = home.getInstance();
						} finally {
							// roll back any transaction left active by getInstance,
							// then resume the server session's transaction
							cleanTransaction();
						}
						// The resume comes after cleanTransaction, so during onMessage the thread
						// carries only the server session's transaction. If getInstance throws,
						// the rollback still happens but this resume is skipped, and the outer
						// catches log a creation error.
						home.container.application.getServer().getTransactionManager().resume(serversession.getTransaction());
					} else {
						if (com.dorbevel.server.ApplicationServer.DEBUG)
							System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "MessageDrivenBeanInvocation::run: OrionJMS");
						// The transaction is created before getInstance, so bean creation also
						// runs inside it; the finally block below calls end() on it.
						state.transaction = home.container.application.getServer().getTransactionManager().createTransaction(state);
						bean = home.getInstance();
					}

				} else {
					if (com.dorbevel.server.ApplicationServer.DEBUG)
						System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "MessageDrivenBeanInvocation::run: BMT");
					// In BMT case, roll back any transaction left active by getInstance
					if (serversession != null) {
						if (com.dorbevel.server.ApplicationServer.DEBUG)
							System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "MessageDrivenBeanInvocation::run: OJMS; ServerSession");
						try {
							bean = home.getInstance();
						} finally {
							cleanTransaction();
						}
					} else {
						if (com.dorbevel.server.ApplicationServer.DEBUG)
							System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "MessageDrivenBeanInvocation::run: OrionJMS");
						// No transaction is started here; a transaction that getInstance leaves in
						// state.transaction is still ended by the finally block.
						bean = home.getInstance();
					}
				}
				try {
					while (true) {
						if (com.dorbevel.server.ApplicationServer.DEBUG)
							System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "MessageDrivenBeanInvocation::run: before bean.onMesage()");
						((MessageListener) bean).onMessage(message);
						if (com.dorbevel.server.ApplicationServer.DEBUG)
							System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "MessageDrivenBeanInvocation::run: after bean.onMesage()");

						MessageDrivenBeanInvocation next = null;
						// Release the instance to the pool
                        if (this.serversession == null){
                            if (com.dorbevel.server.ApplicationServer.DEBUG)
                                System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "MessageDrivenBeanInvocation::run: OrionJMS; release bean instance");
                            // A non-null result is a pending invocation for this home; its message
                            // and user replace the current ones, and the loop delivers it.
                            next = home.releaseInstance(bean);
                        }
                        else {
                            // OJMS case - postpone release of bean instance after JMS transaction
                            if (com.dorbevel.server.ApplicationServer.DEBUG)
                                System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "MessageDrivenBeanInvocation::run: OJMS; release bean instance");
                            // next stays null on this path, so the loop exits after exactly one
                            // message.
                            releaseBean_flag = true;
                        }
						if (next == null) {
							// Reaching here means the instance went back through releaseInstance
							// or is flagged for release, so returnOrReuse is not called. Only an
							// exception leaves this false on the Orion JMS path.
							returnedHandler = true;
							break;
						}
						message = next.message;
						state.user = next.user;
					}
				} catch (Throwable e) {
					home.getContainer().getApplication().log("Error in executing MessageDrivenBean::onMessage method " + home.descriptor.getName() + ": " + e, e);
					// The error is logged and not rethrown; marking rollback-only leaves ending
					// the transaction to the finally block below.
					setRollbackOnly();
				}
			} catch (java.lang.reflect.InvocationTargetException e) {
				// The wrapped target exception is logged as the cause, not the
				// InvocationTargetException itself.
				home.getContainer().getApplication().log("Error creating MessageDrivenBean " + home.descriptor.getName() + " instance: " + e, e.getTargetException());
			} catch (InstantiationException e) {
				home.getContainer().getApplication().log("Error creating MessageDrivenBean " + home.descriptor.getName() + " instance: " + e, e);
			} catch (IllegalAccessException e) {
				home.getContainer().getApplication().log("Error creating MessageDrivenBean " + home.descriptor.getName() + " instance: " + e, e);
			} catch (Throwable t) {
				home.getContainer().getApplication().log("Error creating MessageDrivenBean " + home.descriptor.getName() + " instance: " + t, t);
			} finally {
				// Covers the transaction created on the CMT Orion JMS path or any transaction left
				// on the thread. The transaction is ended, and both the thread state and the
				// server session drop their reference to it.
				if (state.transaction != null) {
					if (com.dorbevel.server.ApplicationServer.DEBUG)
						System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "MessageDrivenBeanInvocation::run: finally-1 CMT txn=" + state.transaction);
					try {
						state.transaction.end();
					} catch (Throwable t) {
						home.container.application.log("MessageDrivenBeanInvocation::run: Error in transaction", t);
					}
					state.transaction = null;
					if (serversession != null)
						serversession.setTransaction(null);
				}

			}
		} finally {

			// Release the server session
			if (serversession != null) {
				if (com.dorbevel.server.ApplicationServer.DEBUG)
					System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "MessageDrivenBeanInvocation::run: finally-2 OJMS");
				// The server session is released before the bean instance, so the instance is
				// handed back only after the transaction has ended.
				serversession.release();
				serversession = null;

				// now that the transaction has ended, release the bean instance
				if (releaseBean_flag)
					home.releaseInstance(bean);
				else
					home.decrementActiveHandlers();
			}
			//Free the transaction, etc.
			state.reset(home.container.application);
		}
		// We may not return the handler if we've just put it in the pool
		if (!returnedHandler)
			home.returnOrReuse();
	}

	/**
	 * Rolls back and clears any transaction on the current thread. After getInstance on the
	 * server-session path, this keeps a transaction begun during bean creation from staying
	 * attached. Errors are logged, not thrown, so run goes on to resume the session's transaction.
	 */
	public void cleanTransaction(){
		ThreadState state = ThreadState.getCurrentState();		
		if (state.transaction != null) {
			if (com.dorbevel.server.ApplicationServer.DEBUG)
				System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "MessageDrivenBeanInvocation::cleanTransaction: after ejbCreate; rollback active txn="+state.transaction);
			try {
				state.transaction.rollback();
			} catch (Throwable t) {
				home.container.application.log("MessageDrivenBeanInvocation::cleanTransaction: Error in transaction", t);
			}
			state.transaction = null;
		}		
	};

	/**
	 * Only marks the thread's transaction; it does nothing without one, and ending the transaction
	 * stays with run's finally block.
	 */
	public void setRollbackOnly() {
		// need to set rollbackonly on the current transaction.
		ThreadState state = ThreadState.getCurrentState();		
		if (state.transaction != null) {
			if (com.dorbevel.server.ApplicationServer.DEBUG)
				System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "MessageDrivenBeanInvocation::setRollbackOnly: set txn.setRollbackOnly active txn="+state.transaction);
			try {
				state.transaction.setRollbackOnly();
			} catch (Throwable t) {
				home.container.application.log("MessageDrivenBeanInvocation::setRollbackOnly: Error in transaction", t);
			}
		}		
	};
	
	public String toString() {
		return "MessageDrivenBean invocation: '" + message + "', " + home;
	}
}
