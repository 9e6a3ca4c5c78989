/*
 * Answers JAAS callbacks on the console in the order given: text messages are printed, names and
 * passwords are read as lines. Passwords go through Console.readPassword only when a console
 * exists and echo is off. An unsupported callback throws at that point, after the earlier ones
 * have already been answered.
 */
package com.dorbevel.server.auth;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Asks for names and passwords on the console; passwords are not echoed when the process has a
 * terminal.
 */
public class ConsoleCallbackHandler
  implements CallbackHandler
{
  /**
   * Created on first use and kept, so lines the reader has buffered ahead are not lost between
   * calls.
   */
  protected BufferedReader in;

  public void handle(Callback[] callbacks)
    throws IOException, UnsupportedCallbackException
  {
    for (int i = 0; i < callbacks.length; i++)
    {
      if (callbacks[i] instanceof TextOutputCallback)
      {
        // INFORMATION messages go to standard output; WARNING and ERROR go to standard error.
        TextOutputCallback output = (TextOutputCallback) callbacks[i];
        (output.getMessageType() == TextOutputCallback.INFORMATION ? System.out : System.err).println(output.getMessage());
      }
      else if (callbacks[i] instanceof NameCallback)
      {
        NameCallback name = (NameCallback) callbacks[i];
        System.out.print(name.getPrompt());
        System.out.flush();
        String line = readLine();
        // An empty line or end of input selects the callback's default name, which may itself be
        // null.
        name.setName(line == null || line.length() == 0 ? name.getDefaultName() : line);
      }
      else if (callbacks[i] instanceof PasswordCallback)
      {
        PasswordCallback password = (PasswordCallback) callbacks[i];
        Console console = System.console();
        // An echo-on request, or having no console, falls back to reading a plain visible line.
        if (console != null && !password.isEchoOn())
          password.setPassword(console.readPassword("%s", password.getPrompt()));
        else
        {
          System.out.print(password.getPrompt());
          System.out.flush();
          String line = readLine();
          // End of input gives an empty password rather than null.
          password.setPassword(line == null ? new char[0] : line.toCharArray());
        }
      }
      else
        throw new UnsupportedCallbackException(callbacks[i]);
    }
  }

  protected String readLine()
    throws IOException
  {
    if (in == null)
      in = new BufferedReader(new InputStreamReader(System.in));
    return in.readLine();
  }
}
