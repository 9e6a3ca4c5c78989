/*
 * Compiles entity bean sources held as strings, packs them with ejb-jar.xml and orion-ejb-jar.xml
 * into shop.jar, wraps that in an ear and deploys it as application "shop" on the fixture server.
 * A remote context then serves a class loader that sees the compiled interfaces. The test classes
 * are not compiled against those interfaces, so every bean call goes through EJBTestSupport.call
 * by method name. Effects are checked straight in the default data source with sql(). All tests
 * share one deployment and database with no cleanup, so each uses its own keys (a1, f1 to f3, s1
 * to s4, and so on).
 */
package com.dorbevel.server.ejb;

import static com.dorbevel.server.ejb.EJBTestSupport.call;
import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.ejb.DuplicateKeyException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.Context;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorbevel.server.ServerFixture;

/**
 * Entity beans on the server's default data source, called by a remote client: a CMP bean (local and
 * remote view) with finders and a one-to-many relation to a second CMP bean, and a BMP bean with its own SQL.
 */
public class EntityBeanTest
{
	/**
	 * R, RE and F are the throws clauses that end each remote method declaration in the sources
	 * below: for plain business methods, for create, and for finders.
	 */
	static final String E = "javax.ejb.", R = " throws java.rmi.RemoteException; ", RE = " throws javax.ejb.CreateException, java.rmi.RemoteException; ",
		F = " throws javax.ejb.FinderException, java.rmi.RemoteException; ";
	static Context context;
	static DataSource database;

	@BeforeClass
	public static void deploy() throws Exception
	{
		Map<String, String> sources = new LinkedHashMap<>();
		// Besides CMP accessors, Item exposes shelfId and retag, business methods that work
		// through the Shelf relation.
		sources.put("shop.Item", "package shop; public interface Item extends javax.ejb.EJBObject { String getName()" + R + "int getPrice()" + R
			+ "void setPrice(int p)" + R + "String shelfId()" + R + "int retag(String tag)" + R + "}");
		sources.put("shop.ItemHome", "package shop; public interface ItemHome extends javax.ejb.EJBHome { Item create(String code, String name, int price)" + RE
			+ "Item findByPrimaryKey(String code)" + F + "Item findByName(String name)" + F + "java.util.Collection findPricedBetween(int low, int high)" + F
			+ "Item findByPrice(int price)" + F + "}");
		sources.put("shop.ItemLocal", "package shop; public interface ItemLocal extends javax.ejb.EJBLocalObject { String getName(); ShelfLocal getShelf(); }");
		sources.put("shop.ItemLocalHome", "package shop; public interface ItemLocalHome extends javax.ejb.EJBLocalHome {"
			+ " ItemLocal findByPrimaryKey(String code) throws javax.ejb.FinderException; }");
		// An abstract CMP 2.x bean whose accessors the container implements. ejbCreate returns
		// null as CMP requires, and the key comes from the code field. retag removes the tag on
		// the item's shelf and adds it again, returning the tag count.
		sources.put("shop.ItemBean", "package shop; import javax.ejb.*; public abstract class ItemBean implements EntityBean {"
			+ " public abstract String getCode(); public abstract void setCode(String c); public abstract String getName(); public abstract void setName(String n);"
			+ " public abstract int getPrice(); public abstract void setPrice(int p); public abstract ShelfLocal getShelf(); public abstract void setShelf(ShelfLocal s);"
			+ " public String ejbCreate(String code, String name, int price) throws CreateException { setCode(code); setName(name); setPrice(price); return null; }"
			+ " public void ejbPostCreate(String code, String name, int price) {}"
			+ " public String shelfId() { return getShelf() == null ? null : getShelf().getId(); }"
			+ " public int retag(String t) { getShelf().tag(t, false); return getShelf().tag(t, true); }"
			+ " public void setEntityContext(EntityContext c) {} public void unsetEntityContext() {} public void ejbActivate() {}"
			+ " public void ejbPassivate() {} public void ejbLoad() {} public void ejbStore() {} public void ejbRemove() {} }");
		// add declares Exception because the bean does a JNDI lookup of Item's local home through
		// the ejb/Item reference declared in ejb-jar.xml.
		sources.put("shop.Shelf", "package shop; public interface Shelf extends javax.ejb.EJBObject { void add(String code) throws Exception; String codes()" + R
			+ "String getLabel()" + R + "void relabel(String label)" + R + "String back()" + R + "int tag(String tag, boolean on)" + R + "}");
		sources.put("shop.ShelfHome", "package shop; public interface ShelfHome extends javax.ejb.EJBHome { Shelf create(String id, String label)" + RE
			+ "Shelf findByPrimaryKey(String id)" + F + "}");
		sources.put("shop.ShelfLocal", "package shop; public interface ShelfLocal extends javax.ejb.EJBLocalObject { String getId(); int tag(String tag, boolean on); }");
		sources.put("shop.ShelfLocalHome", "package shop; public interface ShelfLocalHome extends javax.ejb.EJBLocalHome {"
			+ " ShelfLocal findByPrimaryKey(String id) throws javax.ejb.FinderException; }");
		// The shelf keeps its EntityContext so relabel can mark the call's transaction
		// rollback-only. tags is a Collection-valued CMP field, and codes sorts the related items'
		// keys in a TreeSet, so the result does not depend on relation order.
		sources.put("shop.ShelfBean", "package shop; import javax.ejb.*; import java.util.*; public abstract class ShelfBean implements EntityBean { EntityContext context;"
			+ " public abstract String getId(); public abstract void setId(String id); public abstract String getLabel(); public abstract void setLabel(String l); public abstract Collection getItems(); public abstract void setItems(Collection c);"
			+ " public abstract Collection getTags(); public abstract void setTags(Collection c);"
			+ " public int tag(String t, boolean on) { Collection c = getTags(); if (on) c.add(t); else c.remove(t); setTags(c); return c.size(); }"
			+ " public String ejbCreate(String id, String label) throws CreateException { setId(id); setLabel(label); return null; }"
			+ " public void ejbPostCreate(String id, String label) {} public void relabel(String l) { setLabel(l); context.setRollbackOnly(); }"
			+ " public void add(String code) throws Exception { getItems().add(((ItemLocalHome) new javax.naming.InitialContext().lookup(\"java:comp/env/ejb/Item\")).findByPrimaryKey(code)); }"
			+ " public String codes() { Set codes = new TreeSet(); for (Iterator i = getItems().iterator(); i.hasNext(); ) codes.add(((ItemLocal) i.next()).getPrimaryKey());"
			+ "  return codes.toString(); }"
			+ " public String back() { String s = \"\"; for (Iterator i = getItems().iterator(); i.hasNext(); ) s += ((ItemLocal) i.next()).getShelf().getId(); return s; }"
			+ " public void setEntityContext(EntityContext c) { context = c; } public void unsetEntityContext() {} public void ejbActivate() {}"
			+ " public void ejbPassivate() {} public void ejbLoad() {} public void ejbStore() {} public void ejbRemove() {} }");
		sources.put("shop.Note", "package shop; public interface Note extends javax.ejb.EJBObject { String getBody()" + R + "void setBody(String b)" + R + "}");
		sources.put("shop.NoteHome", "package shop; public interface NoteHome extends javax.ejb.EJBHome { Note create(String id, String body)" + RE
			+ "Note findByPrimaryKey(String id)" + F + "}");
		// A bean-managed bean that keeps body in a field. Its sql helper opens a connection per
		// statement, binds one or two strings and returns the first column of the first row, or
		// null. The finder throws ObjectNotFoundException when no row matches, ejbLoad and
		// ejbStore sync body by primary key, and the insert binds body first to match its column
		// order.
		sources.put("shop.NoteBean", "package shop; import javax.ejb.*; import java.sql.*; public class NoteBean implements EntityBean { EntityContext context; String body;"
			+ " Connection connect() throws Exception { return ((javax.sql.DataSource) new javax.naming.InitialContext().lookup(\"jdbc/DefaultDS\")).getConnection(); }"
			+ " String sql(String sql, String a, String b) { try (Connection c = connect(); PreparedStatement s = c.prepareStatement(sql)) { s.setString(1, a);"
			+ "  if (b != null) s.setString(2, b); if (!s.execute()) return null; ResultSet r = s.getResultSet(); return r.next() ? r.getString(1) : null; }"
			+ "  catch (Exception e) { throw new EJBException(e); } }"
			+ " public String ejbCreate(String id, String body) { this.body = body; sql(\"insert into note (body, id) values (?, ?)\", body, id); return id; }"
			+ " public void ejbPostCreate(String id, String body) {}"
			+ " public String ejbFindByPrimaryKey(String id) throws FinderException { if (sql(\"select id from note where id = ?\", id, null) == null)"
			+ "  throw new ObjectNotFoundException(id); return id; }"
			+ " public void ejbLoad() { body = sql(\"select body from note where id = ?\", (String) context.getPrimaryKey(), null); }"
			+ " public void ejbStore() { sql(\"update note set body = ? where id = ?\", body, (String) context.getPrimaryKey()); }"
			+ " public void ejbRemove() { sql(\"delete from note where id = ?\", (String) context.getPrimaryKey(), null); }"
			+ " public String getBody() { return body; } public void setBody(String b) { body = b; }"
			+ " public void setEntityContext(EntityContext c) { context = c; } public void unsetEntityContext() {} public void ejbActivate() {} public void ejbPassivate() {} }");
		// Item and Shelf are CMP 2.x beans with String keys, with EJB-QL for findPricedBetween and
		// findByPrice, while Note persists itself. Shelf-Items is a one-to-many relation with
		// items on Shelf and shelf on Item. Every method of the three beans runs with Required
		// transactions.
		String ejbJar = "<?xml version=\"1.0\"?>\n<ejb-jar><enterprise-beans>\n"
			+ "<entity><ejb-name>Item</ejb-name><home>shop.ItemHome</home><remote>shop.Item</remote><local-home>shop.ItemLocalHome</local-home>"
			+ "<local>shop.ItemLocal</local><ejb-class>shop.ItemBean</ejb-class><persistence-type>Container</persistence-type>"
			+ "<prim-key-class>java.lang.String</prim-key-class><reentrant>False</reentrant><cmp-version>2.x</cmp-version><abstract-schema-name>Item</abstract-schema-name>"
			+ "<cmp-field><field-name>code</field-name></cmp-field><cmp-field><field-name>name</field-name></cmp-field><cmp-field><field-name>price</field-name></cmp-field>"
			+ "<primkey-field>code</primkey-field>"
			+ "<query><query-method><method-name>findPricedBetween</method-name><method-params><method-param>int</method-param><method-param>int</method-param>"
			+ "</method-params></query-method><ejb-ql>SELECT OBJECT(i) FROM Item i WHERE i.price BETWEEN ?1 AND ?2</ejb-ql></query>"
			+ "<query><query-method><method-name>findByPrice</method-name><method-params><method-param>int</method-param></method-params></query-method>"
			+ "<ejb-ql>SELECT OBJECT(i) FROM Item i WHERE i.price = ?1</ejb-ql></query></entity>\n"
			+ "<entity><ejb-name>Shelf</ejb-name><home>shop.ShelfHome</home><remote>shop.Shelf</remote><local-home>shop.ShelfLocalHome</local-home>"
			+ "<local>shop.ShelfLocal</local><ejb-class>shop.ShelfBean</ejb-class><persistence-type>Container</persistence-type>"
			+ "<prim-key-class>java.lang.String</prim-key-class><reentrant>False</reentrant><cmp-version>2.x</cmp-version><abstract-schema-name>Shelf</abstract-schema-name>"
			+ "<cmp-field><field-name>id</field-name></cmp-field><cmp-field><field-name>label</field-name></cmp-field>"
			+ "<cmp-field><field-name>tags</field-name></cmp-field><primkey-field>id</primkey-field>"
			+ "<ejb-local-ref><ejb-ref-name>ejb/Item</ejb-ref-name><ejb-ref-type>Entity</ejb-ref-type><local-home>shop.ItemLocalHome</local-home>"
			+ "<local>shop.ItemLocal</local><ejb-link>Item</ejb-link></ejb-local-ref></entity>\n"
			+ "<entity><ejb-name>Note</ejb-name><home>shop.NoteHome</home><remote>shop.Note</remote><ejb-class>shop.NoteBean</ejb-class>"
			+ "<persistence-type>Bean</persistence-type><prim-key-class>java.lang.String</prim-key-class><reentrant>False</reentrant></entity>\n"
			+ "</enterprise-beans><relationships><ejb-relation><ejb-relation-name>Shelf-Items</ejb-relation-name>"
			+ "<ejb-relationship-role><ejb-relationship-role-name>shelf</ejb-relationship-role-name><multiplicity>One</multiplicity>"
			+ "<relationship-role-source><ejb-name>Shelf</ejb-name></relationship-role-source>"
			+ "<cmr-field><cmr-field-name>items</cmr-field-name><cmr-field-type>java.util.Collection</cmr-field-type></cmr-field></ejb-relationship-role>"
			+ "<ejb-relationship-role><ejb-relationship-role-name>item</ejb-relationship-role-name><multiplicity>Many</multiplicity>"
			+ "<relationship-role-source><ejb-name>Item</ejb-name></relationship-role-source><cmr-field><cmr-field-name>shelf</cmr-field-name></cmr-field>"
			+ "</ejb-relationship-role></ejb-relation></relationships>\n<assembly-descriptor>"
			+ "<container-transaction><method><ejb-name>Item</ejb-name><method-name>*</method-name></method><method><ejb-name>Shelf</ejb-name>"
			+ "<method-name>*</method-name></method><method><ejb-name>Note</ejb-name><method-name>*</method-name></method>"
			+ "<trans-attribute>Required</trans-attribute></container-transaction></assembly-descriptor></ejb-jar>\n";
		// findByName gets its query from the orion-specific "$name = $1" form, not from EJB-QL.
		// Delayed updates are turned off for Shelf, which updateRolledBackWithItsTransaction
		// relies on.
		String orion = "<orion-ejb-jar><enterprise-beans><entity-deployment name=\"Item\">"
			+ "<finder-method query=\"$name = $1\"><method><ejb-name>Item</ejb-name><method-name>findByName</method-name>"
			+ "<method-params><method-param>java.lang.String</method-param></method-params></method></finder-method></entity-deployment>"
			+ "<entity-deployment name=\"Shelf\" delay-updates-until-commit=\"false\" /></enterprise-beans></orion-ejb-jar>";
		File dir = Files.createTempDirectory("entitybeans").toFile();
		EJBTestSupport.compile(new File(dir, "classes"), sources);
		// The descriptors are added as entries beside the compiled classes.
		File jar = EJBTestSupport.jar(new File(dir, "shop.jar"), new File(dir, "classes"), Map.of("META-INF/ejb-jar.xml", ejbJar, "META-INF/orion-ejb-jar.xml", orion));
		database = (DataSource) ServerFixture.start().getDefaultApplication().getContext().lookup("jdbc/DefaultDS");
		// Only the note table is created here, since the Note bean runs its own SQL. The item,
		// shelf and shelf_tags tables the tests read are never created in this file.
		sql("create table note (id varchar(20) primary key, body varchar(100))");
		EJBTestSupport.deploy("shop", EJBTestSupport.ear(new File(dir, "shop.ear"), "shop", jar));
		// The URLClassLoader over the compiled classes lets stubs from the lookups resolve to the
		// shop interfaces.
		context = EJBTestSupport.client(new URLClassLoader(new URL[] { new File(dir, "classes").toURI().toURL() }), "shop");
	}

	/** Runs the statement; for a query, the first column of its rows, as "a,b". */
	static String sql(String sql, Object... args) throws Exception
	{
		try (Connection c = database.getConnection(); PreparedStatement s = c.prepareStatement(sql))
		{
			// Parameters are bound with setObject starting at index 1, in argument order.
			for (int i = 0; i < args.length; i++)
				s.setObject(i + 1, args[i]);
			// A statement that yields no result set returns null.
			if (!s.execute())
				return null;
			// Rows are joined with commas, so no matching row gives "", which the tests use to
			// mean "not there".
			StringBuilder rows = new StringBuilder();
			for (ResultSet r = s.getResultSet(); r.next(); )
				rows.append(rows.length() > 0 ? "," : "").append(r.getString(1));
			return rows.toString();
		}
	}

	static Object item(String code, String name, int price) throws Throwable
	{
		// Creates the item through the remote home, so each call runs in its own container
		// transaction.
		return call(context.lookup("Item"), "create", code, name, price);
	}

	@Test
	public void cmpBeanCreatedFoundChangedAndRemoved() throws Throwable
	{
		Object home = context.lookup("Item");
		item("a1", "apple", 4);
		assertEquals("apple 4", sql("select name from item where code = ?", "a1") + " " + sql("select price from item where code = ?", "a1"));
		Object found = call(home, "findByPrimaryKey", "a1");
		assertEquals("apple", call(found, "getName"));
		call(found, "setPrice", 6);
		// The new price is already in the table when setPrice returns, because the call's
		// transaction commits at its end.
		assertEquals("6", sql("select price from item where code = ?", "a1"));
		// remove is inherited from EJBObject and deletes the row.
		call(found, "remove");
		assertEquals("", sql("select code from item where code = ?", "a1"));
		try
		{
			call(home, "findByPrimaryKey", "a1");
			fail("removed");
		}
		catch (ObjectNotFoundException e)
		{
		}
	}

	@Test
	public void findersWithQueryAndEjbQl() throws Throwable
	{
		Object home = context.lookup("Item");
		// Prices 103, 105 and 105: BETWEEN 104 AND 106 includes both ends and matches f2 and f3,
		// and findByPrice(105) matches two rows.
		item("f1", "pen", 103);
		item("f2", "cup", 105);
		item("f3", "ink", 105);
		assertEquals("f2", call(call(home, "findByName", "cup"), "getPrimaryKey"));
		// A TreeSet sorts the keys, so the order the finder returns them in does not matter.
		TreeSet codes = new TreeSet();
		for (Object item : (Collection) call(home, "findPricedBetween", 104, 106))
			codes.add(call(item, "getPrimaryKey"));
		assertEquals("[f2, f3]", codes.toString());
		try
		{
			call(home, "findByName", "none");
			fail("no such name");
		}
		catch (ObjectNotFoundException e)
		{
		}
		try
		{
			call(home, "findByPrice", 105);
			fail("two match");
		}
		catch (FinderException e)
		{
			// Two matches for a single-object finder give a FinderException, which must differ
			// from the "not found" case above.
			assertFalse(e instanceof ObjectNotFoundException);
		}
	}

	@Test
	public void oneToManyRelationStoredInTheForeignKey() throws Throwable
	{
		Object shelf = call(context.lookup("Shelf"), "create", "s1", "top");
		item("r1", "box", 1);
		item("r2", "bag", 1);
		// The shelf adds items it finds through Item's local home inside its own bean method.
		call(shelf, "add", "r1");
		call(shelf, "add", "r2");
		assertEquals("[r1, r2]", call(shelf, "codes"));
		// The item reaches its shelf through the other side of the relation.
		assertEquals("s1", call(call(context.lookup("Item"), "findByPrimaryKey", "r2"), "shelfId"));
		// The relation is kept as a shelf_id column in the item table.
		assertEquals("r1,r2", sql("select code from item where shelf_id = ? order by code", "s1"));
	}

	@Test
	public void removingOneOfTwoEqualValuesOfACollectionFieldKeepsTheOther() throws Throwable
	{
		Object shelf = call(context.lookup("Shelf"), "create", "s4", "mid");
		item("u1", "pen", 1);
		call(shelf, "add", "u1");
		call(shelf, "tag", "new", true);
		// Copies the tag row in SQL, so shelf_tags holds "new" twice for s4.
		sql("insert into shelf_tags select * from shelf_tags where shelf_id = ?", "s4");
		// the item removes one of the two and counts the rest, in one transaction
		assertEquals(1, call(call(context.lookup("Item"), "findByPrimaryKey", "u1"), "retag", "new"));
		// One row is left in the table, so the removal deleted only one of the two.
		assertEquals("1", sql("select count(*) from shelf_tags where shelf_id = ?", "s4"));
	}

	@Test
	public void transactionsOverARelationEndCleanly() throws Throwable
	{
		Object shelf = call(context.lookup("Shelf"), "create", "s3", "low");
		item("t1", "cap", 1);
		call(shelf, "add", "t1");
		// each call reaches the shelf again through its item, on the context the transaction holds
		for (int i = 0; i < 3; i++)
			assertEquals("s3", call(shelf, "back"));
		// relabel marks the transaction rollback-only, so the label change is undone and getLabel
		// still gives "low".
		call(shelf, "relabel", "high");
		assertEquals("low", call(shelf, "getLabel"));
		// The server log must not contain the delisting error after the repeated calls over the
		// relation.
		String log = new String(Files.readAllBytes(new File(ServerFixture.root, "log/server.log").toPath()));
		assertFalse(log, log.contains("Error while delisting bean from TX"));
	}

	@Test
	public void duplicateKeyRefused() throws Throwable
	{
		// The row is inserted in SQL and not through the bean, so create must find the duplicate
		// in the database.
		sql("insert into item (code, name, price) values (?, ?, ?)", "d1", "old", 1);
		try
		{
			item("d1", "new", 2);
			fail("duplicate");
		}
		catch (DuplicateKeyException e)
		{
		}
		// The refused create left the existing row unchanged.
		assertEquals("old", sql("select name from item where code = ?", "d1"));
	}

	@Test
	public void updateRolledBackWithItsTransaction() throws Throwable
	{
		// the shelf stores each change at the end of its call, inside the call's transaction
		Object shelf = call(context.lookup("Shelf"), "create", "s2", "left");
		call(shelf, "relabel", "right");
		// Both the table and a fresh read through the bean show the label from before the
		// rolled-back call.
		assertEquals("left", sql("select label from shelf where id = ?", "s2"));
		assertEquals("left", call(shelf, "getLabel"));
	}

	@Test
	public void bmpBeanRunsItsOwnSql() throws Throwable
	{
		Object home = context.lookup("Note");
		Object note = call(home, "create", "n1", "first");
		assertEquals("first", sql("select body from note where id = ?", "n1"));
		// ejbStore writes the new body at the end of the call, so the table shows it at once.
		call(note, "setBody", "second");
		assertEquals("second", sql("select body from note where id = ?", "n1"));
		// The finder checks the row exists, and ejbLoad then reads the body back from the table.
		assertEquals("second", call(call(home, "findByPrimaryKey", "n1"), "getBody"));
		call(note, "remove");
		// ejbRemove deleted the row, so the query finds nothing.
		assertEquals("", sql("select id from note where id = ?", "n1"));
	}
}
