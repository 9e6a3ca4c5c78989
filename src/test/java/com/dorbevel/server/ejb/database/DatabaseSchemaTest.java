/*
 * Parses the shipped H2 and PostgreSQL schema files from config/database-schemas and checks how
 * DatabaseSchema maps Java classes to SQL column types and how ORNameMapper derives table names
 * under each schema's rules. Name is a minimal TableNameContainer that carries the requested table
 * name into lookupTable.
 */
package com.dorbevel.server.ejb.database;

import static org.junit.Assert.*;

import com.dorbevel.server.ejb.deployment.ORNameMapper;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class DatabaseSchemaTest
{
  /**
   * The shipped H2 schema maps Java types to column types (others are stored serialized) and makes
   * the name mapper steer table names off reserved words.
   */
  @Test
  public void readsShippedH2Schema() throws Exception
  {
    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("config/database-schemas/h2.xml"));
    DatabaseSchema schema = new DatabaseSchema(document.getDocumentElement(), "database-schemas/h2.xml");

    assertEquals("varchar(255)", schema.getSQLType(String.class));
    assertEquals("integer", schema.getSQLType(int.class));
    assertEquals("bigint", schema.getSQLType(Long.class));
    assertEquals("varbinary", schema.getSQLType(byte[].class));
    assertEquals("timestamp", schema.getSQLType(java.util.Date.class));
    // ArrayList has no column type of its own in the schema, so it falls back to blob.
    assertEquals("blob", schema.getSQLType(java.util.ArrayList.class));

    ORNameMapper mapper = new ORNameMapper();
    Name order = new Name("Order");
    // "Order" is a reserved word in the H2 schema, so the first lookup gets a trailing underscore.
    Table table = mapper.lookupTable(order, false, schema);
    assertEquals("Order_", table.getName());
    // With true, a lookup for an already mapped name returns the same Table instead of a new one.
    assertSame(table, mapper.lookupTable(new Name("Order"), true, schema));
    // Another lookup with false gets a distinct, numbered name: "Order_2".
    assertEquals("Order_2", mapper.lookupTable(new Name("Order"), false, schema).getName());
    assertTrue(schema.isValid("customer"));
  }

  /**
   * Two beans whose table names only differ past PostgreSQL's 63 characters get two names that
   * PostgreSQL keeps apart.
   */
  @Test
  public void numberedTableNameKeepsTheShippedPostgreSQLLimit() throws Exception
  {
    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("config/database-schemas/postgresql.xml"));
    DatabaseSchema schema = new DatabaseSchema(document.getDocumentElement(), "database-schemas/postgresql.xml");
    ORNameMapper mapper = new ORNameMapper();
    // The name is 71 characters, past PostgreSQL's limit of 63, so both tables need shortened
    // names.
    String name = "CustomerOrderLineItemWithAVeryLongDescriptiveNameThatGoesOnAndOnForever";

    String first = mapper.lookupTable(new Name(name), false, schema).getName();
    String second = mapper.lookupTable(new Name(name), false, schema).getName();
    // The first name is cut to exactly 63 characters; the second must also fit within 63 and still
    // differ, so its number cannot simply be added after the cut.
    assertEquals(63, first.length());
    assertTrue(second, second.length() <= 63);
    assertNotEquals(first, second);
  }

  /**
   * Holds the requested table name; setTableName lets the mapper store a different name back.
   */
  private static class Name implements TableNameContainer
  {
    private String name;

    Name(String name)
    {
      this.name = name;
    }

    public String getTableName()
    {
      return name;
    }

    public void setTableName(String name)
    {
      this.name = name;
    }
  }
}
