/*
 * Supplies the JAAS configuration entry "Orion", which runs OrionLoginModule as REQUIRED with the
 * server URL as its option; any other name gets null. The module follows the JAAS order
 * initialize, login, then commit or abort, and logout. login checks the credentials by opening an
 * InitialContext with them and listing the root. Only a successful login sets username, which
 * commit needs before it adds a UserPrincipal; abort and logout remove that principal and clear
 * the state.
 */
package com.dorbevel.server.auth;

import com.sun.security.auth.UserPrincipal;

import java.io.IOException;
import java.security.Principal;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * JAAS configuration of a client of the server, with the one entry "Orion": the user is
 * authenticated by the server named by the system property java.naming.provider.url (default
 * ormi://localhost/), through an ORMI login.
 */
public class OrionClientConfiguration
  extends Configuration
{
  public static final String NAME = "Orion";

  public AppConfigurationEntry[] getAppConfigurationEntry(String name)
  {
    if (!NAME.equals(name))
      return null;
    // The system property is read on each call, so a changed provider URL takes effect for later
    // logins.
    Map options = Collections.singletonMap("url", System.getProperty(Context.PROVIDER_URL, "ormi://localhost/"));
    return new AppConfigurationEntry[] { new AppConfigurationEntry(OrionLoginModule.class.getName(),
      AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
  }

  /**
   * Asks the callback handler for a name and password and logs in with them to the server at the
   * option "url". The subject gets a UserPrincipal of the name.
   */
  public static class OrionLoginModule
    implements LoginModule
  {
    protected Subject subject;
    protected CallbackHandler handler;
    protected String url;
    protected String username;
    protected Principal principal;

    public void initialize(Subject subject, CallbackHandler handler, Map sharedState, Map options)
    {
      this.subject = subject;
      this.handler = handler;
      this.url = (String) options.get("url");
    }

    public boolean login()
      throws LoginException
    {
      NameCallback name = new NameCallback("Username: ");
      PasswordCallback password = new PasswordCallback("Password: ", false);
      try
      {
        // Name and password are asked in one call, so a handler such as ConsoleCallbackHandler
        // prompts for the name first, then the password.
        handler.handle(new Callback[] { name, password });
      }
      catch (IOException e)
      {
        throw new LoginException("Error reading the credentials: " + e.getMessage());
      }
      catch (UnsupportedCallbackException e)
      {
        throw new LoginException("The callback handler cannot ask for " + e.getCallback());
      }

      Hashtable environment = new Hashtable();
      environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");
      environment.put(Context.PROVIDER_URL, url);
      // A null name or password is sent as an empty string.
      environment.put(Context.SECURITY_PRINCIPAL, name.getName() == null ? "" : name.getName());
      environment.put(Context.SECURITY_CREDENTIALS, password.getPassword() == null ? "" : new String(password.getPassword()));
      // The callback's character array is cleared once the password has been copied into the
      // environment.
      password.clearPassword();
      try
      {
        Context context = new InitialContext(environment);
        try
        {
          // The listing must succeed for the login to count; a NoPermissionException still means
          // the credentials were accepted.
          context.list("");
        }
        catch (NoPermissionException e)
        {
          // logged in, only not allowed to read the root
        }
        finally
        {
          context.close();
        }
      }
      catch (AuthenticationException e)
      {
        // AuthenticationException is a NamingException, so it must be caught before the general
        // case; it becomes a FailedLoginException, while other naming errors become a
        // LoginException naming the URL.
        throw new FailedLoginException(e.getMessage());
      }
      catch (NamingException e)
      {
        throw new LoginException("Error logging in to " + url + ": " + e.getMessage());
      }
      // Set only after the check succeeded; commit relies on it.
      username = name.getName();
      return true;
    }

    public boolean commit()
    {
      // Without a successful login, commit adds nothing and returns false.
      if (username == null)
        return false;
      principal = new UserPrincipal(username);
      subject.getPrincipals().add(principal);
      return true;
    }

    public boolean abort()
    {
      // Reports whether a login had succeeded, then clears the state through logout.
      boolean loggedIn = username != null;
      logout();
      return loggedIn;
    }

    public boolean logout()
    {
      // Only the principal this module added is removed from the subject.
      if (principal != null)
        subject.getPrincipals().remove(principal);
      principal = null;
      username = null;
      return true;
    }
  }
}
