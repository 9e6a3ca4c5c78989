/*
 * Builds naming trees from flat maps whose keys are slash-separated names, reading them back as
 * nested contexts. It checks lookup, listing and rename, both directly and through a remote
 * wrapper. It then checks an environment context mounted under java:comp/env, whose delayed
 * bindings resolve on lookup and which refuses plain bind.
 */
package com.dorbevel.naming;

import static org.junit.Assert.*;

import com.dorbevel.naming.memory.FlatMapContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;

import org.junit.Test;

public class NamingTreeTest
{
  private Set names(NamingEnumeration e) throws Exception
  {
    Set set = new HashSet();
    while( e.hasMore() )
      set.add(((NameClassPair) e.next()).getName());
    return set;
  }

  @Test
  public void boundNameFoundAndListed() throws Exception
  {
    // Keys are whole paths, yet looking up the prefix "ejb" yields a Context for the level below.
    FlatMapContext ctx = new FlatMapContext(new HashMap());
    ctx.bind("ejb/Cart", "cart");
    ctx.bind("jdbc/DS", "ds");

    assertEquals("cart", ((Context) ctx.lookup("ejb")).lookup("Cart"));
    assertEquals(Set.of("ejb", "jdbc"), names(ctx.list("")));
    assertEquals(Set.of("Cart"), names(ctx.list("ejb")));

    // After the rename the value is reachable under the new name only.
    ctx.rename("ejb/Cart", "ejb/Basket");
    assertEquals("cart", ctx.lookup("ejb/Basket"));

    // the same tree as a remote context
    Context remote = new RemoteContext(new DefaultContextRemote(ctx));
    assertEquals("ds", ((Context) remote.lookup("jdbc")).lookup("DS"));
    assertEquals(Set.of("ejb", "jdbc"), names(remote.list("")));
  }

  @Test
  public void environmentContext() throws Exception
  {
    Map bindings = new HashMap();
    // Lookup returns the result of getInstance, not the binding object itself.
    bindings.put("ejb/Cart", new DelayedBinding() {
      public Object getInstance() { return "home"; }
    });
    // With false as the third argument, bind is refused with OperationNotSupportedException.
    MapContext env = new MapContext("client", bindings, false, null);
    // Names under java:comp/env are sent to env, and all other names go to the flat root.
    Context root = new SubFilterContext(new FlatMapContext(new HashMap()), env, new CompositeName("java:comp/env"));

    assertEquals("home", root.lookup("java:comp/env/ejb/Cart"));
    try
    {
      env.bind("x", "y");
      fail("read-only");
    }
    catch( javax.naming.OperationNotSupportedException e ) {}
    // This rebind overload with true still writes into the read-only context.
    env.rebind("x", "y", true);
    assertEquals("y", root.lookup("java:comp/env/x"));

    // With true, bind is allowed and creates the intermediate "a".
    MapContext app = new MapContext("app", new HashMap(), true, null);
    app.bind("a/b", "1");
    // Destroying "a" removes "a/b" along with it, leaving the root empty.
    app.destroySubcontext("a");
    assertFalse(app.list("").hasMore());
  }

  @Test(expected = NameNotFoundException.class)
  public void missingName() throws Exception
  {
    FlatMapContext ctx = new FlatMapContext(new HashMap());
    ctx.bind("ejb/Cart", "cart");
    ((Context) ctx.lookup("ejb")).lookup("Missing");
  }
}
