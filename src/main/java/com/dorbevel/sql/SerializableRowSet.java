/*
 * Holds a query result in memory and lets it be read, scrolled, changed and re-run through the
 * RowSet interface after the source result set is gone. The constructor copies the rows into a
 * CachedRowSet and builds a SerializableRowSetMetaData from the source metadata, adding each
 * column's type name; execute later refills the rows and rebuilds the metadata. Apart from
 * getMetaData, execute, unwrap and isWrapperFor, every method forwards its arguments unchanged to
 * that CachedRowSet, so the cursor, the current row, pending changes, command parameters and
 * connection properties all live there. Neither field is transient, so Java serialization writes
 * the rows and the metadata together.
 */
package com.dorbevel.sql;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import javax.sql.RowSet;
import javax.sql.RowSetListener;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * A RowSet that holds a whole query result in memory and travels by value, e.g. as the answer of
 * ApplicationAdministrator.executeSQL. The rows are kept in a disconnected CachedRowSet; the
 * metadata keeps column names, table names and type names.
 */
public class SerializableRowSet implements RowSet, Serializable {
	/**
	 * Assigned once, in the constructor; execute refills this same object rather than replacing
	 * it, so listeners and properties set on it stay.
	 */
	private CachedRowSet rows;
	/**
	 * Replaced as a whole by setMetaData, from the constructor and from execute; getMetaData
	 * returns this object rather than asking rows, so it reflects whichever of those two calls
	 * came last.
	 */
	private SerializableRowSetMetaData metaData;

	/**
	 * Reads every row of the result set; the result set may be closed afterwards.
	 */
	public SerializableRowSet(ResultSet resultSet) throws SQLException {
		// newFactory chooses the RowSetFactory implementation at run time. The rows are copied
		// first, and setMetaData then calls getMetaData on the source, so the result set must stay
		// open until the constructor returns.
		rows = RowSetProvider.newFactory().createCachedRowSet();
		rows.populate(resultSet);
		setMetaData(resultSet.getMetaData());
	}

	/**
	 * Wraps the given metadata, then writes each column's database type name into columnData:
	 * entry i is filled from JDBC column i + 1, so with three columns columnData[0] takes column
	 * 1's type name and columnData[2] takes column 3's. columnData may hold no more entries than
	 * the metadata has columns.
	 */
	private void setMetaData(ResultSetMetaData resultSetMetaData) throws SQLException {
		metaData = new SerializableRowSetMetaData(this, resultSetMetaData);
		for (int i = 0; i < metaData.columnData.length; i++)
			metaData.columnData[i].type = resultSetMetaData.getColumnTypeName(i + 1);
	}

	/**
	 * Not forwarded: this returns the SerializableRowSetMetaData built last, with the column type
	 * names copied in setMetaData.
	 */
	public ResultSetMetaData getMetaData() {
		return metaData;
	}

	/**
	 * Runs the command set on this row set (with its url or data source name) and holds the new
	 * result instead.
	 */
	public void execute() throws SQLException {
		// Runs the command in rows, using the parameters and connection properties given through
		// the forwarding setters. If this throws, setMetaData is not reached and the previous
		// metadata object stays.
		rows.execute();
		// After execute, the metadata comes from rows itself rather than from a source result set,
		// so the column type names are whatever rows reports for the new result.
		setMetaData(rows.getMetaData());
	}

	/**
	 * Returns this object when it is an instance of iface, e.g. RowSet.class or
	 * Serializable.class; any other type, such as CachedRowSet.class, is passed to rows, and rows'
	 * implementation decides what comes back.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return iface.isInstance(this) ? iface.cast(this) : rows.unwrap(iface);
	}

	/**
	 * Agrees with unwrap: true for the types this object is, otherwise whatever rows answers.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || rows.isWrapperFor(iface);
	}

	/**
	 * From here on, each method passes its arguments unchanged to rows and returns rows' result or
	 * exception. Under the ResultSet contract, absolute(2) moves to the second row and
	 * absolute(-1) to the last.
	 */
	public boolean absolute(int a) throws SQLException { return rows.absolute(a); }
	/**
	 * Listeners are stored and notified by rows, so cursor and row changes made through any method
	 * of this class reach them.
	 */
	public void addRowSetListener(RowSetListener a) { rows.addRowSetListener(a); }
	/**
	 * afterLast followed by repeated previous calls walks the rows from the last one backward.
	 */
	public void afterLast() throws SQLException { rows.afterLast(); }
	public void beforeFirst() throws SQLException { rows.beforeFirst(); }
	/**
	 * Drops column values set by the update methods on the current row before updateRow is called;
	 * after updateRow it has nothing left to undo.
	 */
	public void cancelRowUpdates() throws SQLException { rows.cancelRowUpdates(); }
	/**
	 * Clears the parameter values given to the set methods below, which fill the placeholders of
	 * the command that execute runs.
	 */
	public void clearParameters() throws SQLException { rows.clearParameters(); }
	public void clearWarnings() throws SQLException { rows.clearWarnings(); }
	/**
	 * Closes rows; isClosed below also asks rows, so it reflects this call.
	 */
	public void close() throws SQLException { rows.close(); }
	/**
	 * deleteRow, insertRow, updateRow and the update methods act on the rows held in memory by
	 * rows; rowDeleted, rowInserted and rowUpdated below report on the current row.
	 */
	public void deleteRow() throws SQLException { rows.deleteRow(); }
	/**
	 * Turns a column label into its 1-based index; the String forms of the getters do the same
	 * lookup inside rows.
	 */
	public int findColumn(String a) throws SQLException { return rows.findColumn(a); }
	public boolean first() throws SQLException { return rows.first(); }
	/**
	 * Each getter has a label form and a 1-based index form; getArray(1) and getArray with the
	 * first column's label read the same value.
	 */
	public Array getArray(String a) throws SQLException { return rows.getArray(a); }
	public Array getArray(int a) throws SQLException { return rows.getArray(a); }
	public InputStream getAsciiStream(String a) throws SQLException { return rows.getAsciiStream(a); }
	public InputStream getAsciiStream(int a) throws SQLException { return rows.getAsciiStream(a); }
	/**
	 * The forms with a second int take a scale, the number of digits after the decimal point, and
	 * leave the rounding to rows.
	 */
	public BigDecimal getBigDecimal(String a, int b) throws SQLException { return rows.getBigDecimal(a, b); }
	public BigDecimal getBigDecimal(String a) throws SQLException { return rows.getBigDecimal(a); }
	public BigDecimal getBigDecimal(int a, int b) throws SQLException { return rows.getBigDecimal(a, b); }
	public BigDecimal getBigDecimal(int a) throws SQLException { return rows.getBigDecimal(a); }
	/**
	 * Under the ResultSet contract, a stream obtained from a getter should be read before another
	 * getter is called on this row set.
	 */
	public InputStream getBinaryStream(String a) throws SQLException { return rows.getBinaryStream(a); }
	public InputStream getBinaryStream(int a) throws SQLException { return rows.getBinaryStream(a); }
	public Blob getBlob(String a) throws SQLException { return rows.getBlob(a); }
	public Blob getBlob(int a) throws SQLException { return rows.getBlob(a); }
	public boolean getBoolean(String a) throws SQLException { return rows.getBoolean(a); }
	public boolean getBoolean(int a) throws SQLException { return rows.getBoolean(a); }
	public byte getByte(String a) throws SQLException { return rows.getByte(a); }
	public byte getByte(int a) throws SQLException { return rows.getByte(a); }
	public byte[] getBytes(String a) throws SQLException { return rows.getBytes(a); }
	public byte[] getBytes(int a) throws SQLException { return rows.getBytes(a); }
	public Reader getCharacterStream(String a) throws SQLException { return rows.getCharacterStream(a); }
	public Reader getCharacterStream(int a) throws SQLException { return rows.getCharacterStream(a); }
	public Clob getClob(String a) throws SQLException { return rows.getClob(a); }
	public Clob getClob(int a) throws SQLException { return rows.getClob(a); }
	/**
	 * The SQL text that execute runs; it may contain ? placeholders that the set methods fill.
	 */
	public String getCommand() { return rows.getCommand(); }
	public int getConcurrency() throws SQLException { return rows.getConcurrency(); }
	public String getCursorName() throws SQLException { return rows.getCursorName(); }
	/**
	 * Under the RowSet contract this is a JNDI name that rows looks up to connect when execute
	 * runs; getUrl gives the other way of connecting.
	 */
	public String getDataSourceName() { return rows.getDataSourceName(); }
	/**
	 * The Calendar forms build the value in that calendar's time zone; the other forms use the JVM
	 * default.
	 */
	public Date getDate(String a, Calendar b) throws SQLException { return rows.getDate(a, b); }
	public Date getDate(String a) throws SQLException { return rows.getDate(a); }
	public Date getDate(int a, Calendar b) throws SQLException { return rows.getDate(a, b); }
	public Date getDate(int a) throws SQLException { return rows.getDate(a); }
	public double getDouble(String a) throws SQLException { return rows.getDouble(a); }
	public double getDouble(int a) throws SQLException { return rows.getDouble(a); }
	public boolean getEscapeProcessing() throws SQLException { return rows.getEscapeProcessing(); }
	/**
	 * Fetch direction and fetch size are hints that rows passes on when it reads.
	 */
	public int getFetchDirection() throws SQLException { return rows.getFetchDirection(); }
	public int getFetchSize() throws SQLException { return rows.getFetchSize(); }
	public float getFloat(String a) throws SQLException { return rows.getFloat(a); }
	public float getFloat(int a) throws SQLException { return rows.getFloat(a); }
	public int getHoldability() throws SQLException { return rows.getHoldability(); }
	public int getInt(String a) throws SQLException { return rows.getInt(a); }
	public int getInt(int a) throws SQLException { return rows.getInt(a); }
	public long getLong(String a) throws SQLException { return rows.getLong(a); }
	public long getLong(int a) throws SQLException { return rows.getLong(a); }
	public int getMaxFieldSize() throws SQLException { return rows.getMaxFieldSize(); }
	public int getMaxRows() throws SQLException { return rows.getMaxRows(); }
	public Reader getNCharacterStream(String a) throws SQLException { return rows.getNCharacterStream(a); }
	public Reader getNCharacterStream(int a) throws SQLException { return rows.getNCharacterStream(a); }
	public NClob getNClob(String a) throws SQLException { return rows.getNClob(a); }
	public NClob getNClob(int a) throws SQLException { return rows.getNClob(a); }
	public String getNString(String a) throws SQLException { return rows.getNString(a); }
	public String getNString(int a) throws SQLException { return rows.getNString(a); }
	/**
	 * With a Class, rows converts the column to that type. With a Map, SQL user-defined type names
	 * map to Java classes for this call only, in place of getTypeMap.
	 */
	public <T> T getObject(String a, Class<T> b) throws SQLException { return rows.getObject(a, b); }
	public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { return rows.getObject(a, b); }
	public Object getObject(String a) throws SQLException { return rows.getObject(a); }
	public <T> T getObject(int a, Class<T> b) throws SQLException { return rows.getObject(a, b); }
	public Object getObject(int a, Map<String, Class<?>> b) throws SQLException { return rows.getObject(a, b); }
	/**
	 * Without a type argument, the Java type follows the column's SQL type and the row set's type
	 * map.
	 */
	public Object getObject(int a) throws SQLException { return rows.getObject(a); }
	public String getPassword() { return rows.getPassword(); }
	public int getQueryTimeout() throws SQLException { return rows.getQueryTimeout(); }
	public Ref getRef(String a) throws SQLException { return rows.getRef(a); }
	public Ref getRef(int a) throws SQLException { return rows.getRef(a); }
	/**
	 * The current row number counted from 1, or 0 when the cursor is before the first row, after
	 * the last row, or on the insert row.
	 */
	public int getRow() throws SQLException { return rows.getRow(); }
	public RowId getRowId(String a) throws SQLException { return rows.getRowId(a); }
	public RowId getRowId(int a) throws SQLException { return rows.getRowId(a); }
	public SQLXML getSQLXML(String a) throws SQLException { return rows.getSQLXML(a); }
	public SQLXML getSQLXML(int a) throws SQLException { return rows.getSQLXML(a); }
	public short getShort(String a) throws SQLException { return rows.getShort(a); }
	public short getShort(int a) throws SQLException { return rows.getShort(a); }
	public Statement getStatement() throws SQLException { return rows.getStatement(); }
	public String getString(String a) throws SQLException { return rows.getString(a); }
	public String getString(int a) throws SQLException { return rows.getString(a); }
	public Time getTime(String a, Calendar b) throws SQLException { return rows.getTime(a, b); }
	public Time getTime(String a) throws SQLException { return rows.getTime(a); }
	public Time getTime(int a, Calendar b) throws SQLException { return rows.getTime(a, b); }
	public Time getTime(int a) throws SQLException { return rows.getTime(a); }
	public Timestamp getTimestamp(String a, Calendar b) throws SQLException { return rows.getTimestamp(a, b); }
	public Timestamp getTimestamp(String a) throws SQLException { return rows.getTimestamp(a); }
	public Timestamp getTimestamp(int a, Calendar b) throws SQLException { return rows.getTimestamp(a, b); }
	public Timestamp getTimestamp(int a) throws SQLException { return rows.getTimestamp(a); }
	public int getTransactionIsolation() { return rows.getTransactionIsolation(); }
	/**
	 * The scroll type, one of the ResultSet TYPE_ constants, as set by setType below.
	 */
	public int getType() throws SQLException { return rows.getType(); }
	public Map<String, Class<?>> getTypeMap() throws SQLException { return rows.getTypeMap(); }
	public URL getURL(String a) throws SQLException { return rows.getURL(a); }
	public URL getURL(int a) throws SQLException { return rows.getURL(a); }
	public InputStream getUnicodeStream(String a) throws SQLException { return rows.getUnicodeStream(a); }
	public InputStream getUnicodeStream(int a) throws SQLException { return rows.getUnicodeStream(a); }
	/**
	 * The JDBC URL for execute's connection; getURL above is different and reads a column value as
	 * a java.net.URL.
	 */
	public String getUrl() throws SQLException { return rows.getUrl(); }
	public String getUsername() { return rows.getUsername(); }
	/**
	 * Warnings held by rows; clearWarnings above empties them.
	 */
	public SQLWarning getWarnings() throws SQLException { return rows.getWarnings(); }
	/**
	 * Adds the row that was built on the insert row after moveToInsertRow and the update methods;
	 * rows refuses the call when the cursor is elsewhere.
	 */
	public void insertRow() throws SQLException { rows.insertRow(); }
	public boolean isAfterLast() throws SQLException { return rows.isAfterLast(); }
	public boolean isBeforeFirst() throws SQLException { return rows.isBeforeFirst(); }
	public boolean isClosed() throws SQLException { return rows.isClosed(); }
	public boolean isFirst() throws SQLException { return rows.isFirst(); }
	public boolean isLast() throws SQLException { return rows.isLast(); }
	/**
	 * Reports the state that setReadOnly below sets.
	 */
	public boolean isReadOnly() { return rows.isReadOnly(); }
	public boolean last() throws SQLException { return rows.last(); }
	/**
	 * moveToInsertRow puts the cursor on the insert row and remembers the current row;
	 * moveToCurrentRow returns the cursor to that row.
	 */
	public void moveToCurrentRow() throws SQLException { rows.moveToCurrentRow(); }
	public void moveToInsertRow() throws SQLException { rows.moveToInsertRow(); }
	/**
	 * Returns false once the cursor passes the last row, so a while loop on next visits every row
	 * once; with three rows it returns true three times, then false.
	 */
	public boolean next() throws SQLException { return rows.next(); }
	public boolean previous() throws SQLException { return rows.previous(); }
	public void refreshRow() throws SQLException { rows.refreshRow(); }
	/**
	 * Moves by an offset from the current row: from row 3, relative(-1) goes to row 2, and
	 * relative(2) goes to row 5 if that row exists.
	 */
	public boolean relative(int a) throws SQLException { return rows.relative(a); }
	public void removeRowSetListener(RowSetListener a) { rows.removeRowSetListener(a); }
	/**
	 * Each of these three reports on the current row: whether it was deleted, inserted or updated
	 * through this row set.
	 */
	public boolean rowDeleted() throws SQLException { return rows.rowDeleted(); }
	public boolean rowInserted() throws SQLException { return rows.rowInserted(); }
	public boolean rowUpdated() throws SQLException { return rows.rowUpdated(); }
	/**
	 * The set methods fill the 1-based ? placeholders of the command before execute runs; they do
	 * not touch the rows already held, which only the update methods change.
	 */
	public void setArray(int a, Array b) throws SQLException { rows.setArray(a, b); }
	/**
	 * The String forms name a parameter instead of giving its position; rows decides whether it
	 * accepts named parameters.
	 */
	public void setAsciiStream(String a, InputStream b, int c) throws SQLException { rows.setAsciiStream(a, b, c); }
	public void setAsciiStream(String a, InputStream b) throws SQLException { rows.setAsciiStream(a, b); }
	/**
	 * The int length gives how much of the stream is read into the parameter.
	 */
	public void setAsciiStream(int a, InputStream b, int c) throws SQLException { rows.setAsciiStream(a, b, c); }
	public void setAsciiStream(int a, InputStream b) throws SQLException { rows.setAsciiStream(a, b); }
	public void setBigDecimal(String a, BigDecimal b) throws SQLException { rows.setBigDecimal(a, b); }
	public void setBigDecimal(int a, BigDecimal b) throws SQLException { rows.setBigDecimal(a, b); }
	public void setBinaryStream(String a, InputStream b, int c) throws SQLException { rows.setBinaryStream(a, b, c); }
	public void setBinaryStream(String a, InputStream b) throws SQLException { rows.setBinaryStream(a, b); }
	public void setBinaryStream(int a, InputStream b, int c) throws SQLException { rows.setBinaryStream(a, b, c); }
	public void setBinaryStream(int a, InputStream b) throws SQLException { rows.setBinaryStream(a, b); }
	/**
	 * A form without a length reads the stream or reader to its end as the value is needed.
	 */
	public void setBlob(String a, InputStream b, long c) throws SQLException { rows.setBlob(a, b, c); }
	public void setBlob(String a, InputStream b) throws SQLException { rows.setBlob(a, b); }
	public void setBlob(String a, Blob b) throws SQLException { rows.setBlob(a, b); }
	public void setBlob(int a, InputStream b, long c) throws SQLException { rows.setBlob(a, b, c); }
	public void setBlob(int a, InputStream b) throws SQLException { rows.setBlob(a, b); }
	public void setBlob(int a, Blob b) throws SQLException { rows.setBlob(a, b); }
	public void setBoolean(String a, boolean b) throws SQLException { rows.setBoolean(a, b); }
	public void setBoolean(int a, boolean b) throws SQLException { rows.setBoolean(a, b); }
	public void setByte(String a, byte b) throws SQLException { rows.setByte(a, b); }
	public void setByte(int a, byte b) throws SQLException { rows.setByte(a, b); }
	public void setBytes(String a, byte[] b) throws SQLException { rows.setBytes(a, b); }
	public void setBytes(int a, byte[] b) throws SQLException { rows.setBytes(a, b); }
	public void setCharacterStream(String a, Reader b, int c) throws SQLException { rows.setCharacterStream(a, b, c); }
	public void setCharacterStream(String a, Reader b) throws SQLException { rows.setCharacterStream(a, b); }
	public void setCharacterStream(int a, Reader b, int c) throws SQLException { rows.setCharacterStream(a, b, c); }
	public void setCharacterStream(int a, Reader b) throws SQLException { rows.setCharacterStream(a, b); }
	public void setClob(String a, Reader b, long c) throws SQLException { rows.setClob(a, b, c); }
	public void setClob(String a, Reader b) throws SQLException { rows.setClob(a, b); }
	public void setClob(String a, Clob b) throws SQLException { rows.setClob(a, b); }
	public void setClob(int a, Reader b, long c) throws SQLException { rows.setClob(a, b, c); }
	public void setClob(int a, Reader b) throws SQLException { rows.setClob(a, b); }
	public void setClob(int a, Clob b) throws SQLException { rows.setClob(a, b); }
	/**
	 * Replaces the command that execute runs; the rows already held stay until execute is called.
	 */
	public void setCommand(String a) throws SQLException { rows.setCommand(a); }
	public void setConcurrency(int a) throws SQLException { rows.setConcurrency(a); }
	/**
	 * The data source name set here, together with the URL, username and password below, is what
	 * rows connects with during execute.
	 */
	public void setDataSourceName(String a) throws SQLException { rows.setDataSourceName(a); }
	public void setDate(String a, Date b, Calendar c) throws SQLException { rows.setDate(a, b, c); }
	public void setDate(String a, Date b) throws SQLException { rows.setDate(a, b); }
	public void setDate(int a, Date b, Calendar c) throws SQLException { rows.setDate(a, b, c); }
	public void setDate(int a, Date b) throws SQLException { rows.setDate(a, b); }
	public void setDouble(String a, double b) throws SQLException { rows.setDouble(a, b); }
	public void setDouble(int a, double b) throws SQLException { rows.setDouble(a, b); }
	public void setEscapeProcessing(boolean a) throws SQLException { rows.setEscapeProcessing(a); }
	public void setFetchDirection(int a) throws SQLException { rows.setFetchDirection(a); }
	public void setFetchSize(int a) throws SQLException { rows.setFetchSize(a); }
	public void setFloat(String a, float b) throws SQLException { rows.setFloat(a, b); }
	public void setFloat(int a, float b) throws SQLException { rows.setFloat(a, b); }
	public void setInt(String a, int b) throws SQLException { rows.setInt(a, b); }
	public void setInt(int a, int b) throws SQLException { rows.setInt(a, b); }
	public void setLong(String a, long b) throws SQLException { rows.setLong(a, b); }
	public void setLong(int a, long b) throws SQLException { rows.setLong(a, b); }
	public void setMaxFieldSize(int a) throws SQLException { rows.setMaxFieldSize(a); }
	/**
	 * Caps how many rows execute reads; under JDBC, 0 means no limit.
	 */
	public void setMaxRows(int a) throws SQLException { rows.setMaxRows(a); }
	public void setNCharacterStream(String a, Reader b, long c) throws SQLException { rows.setNCharacterStream(a, b, c); }
	public void setNCharacterStream(String a, Reader b) throws SQLException { rows.setNCharacterStream(a, b); }
	public void setNCharacterStream(int a, Reader b, long c) throws SQLException { rows.setNCharacterStream(a, b, c); }
	public void setNCharacterStream(int a, Reader b) throws SQLException { rows.setNCharacterStream(a, b); }
	public void setNClob(String a, Reader b, long c) throws SQLException { rows.setNClob(a, b, c); }
	public void setNClob(String a, Reader b) throws SQLException { rows.setNClob(a, b); }
	public void setNClob(String a, NClob b) throws SQLException { rows.setNClob(a, b); }
	public void setNClob(int a, Reader b, long c) throws SQLException { rows.setNClob(a, b, c); }
	public void setNClob(int a, Reader b) throws SQLException { rows.setNClob(a, b); }
	public void setNClob(int a, NClob b) throws SQLException { rows.setNClob(a, b); }
	public void setNString(String a, String b) throws SQLException { rows.setNString(a, b); }
	public void setNString(int a, String b) throws SQLException { rows.setNString(a, b); }
	/**
	 * setNull needs the parameter's SQL type from java.sql.Types; the form with a String also
	 * gives the type name for user-defined or REF types.
	 */
	public void setNull(String a, int b, String c) throws SQLException { rows.setNull(a, b, c); }
	public void setNull(String a, int b) throws SQLException { rows.setNull(a, b); }
	public void setNull(int a, int b, String c) throws SQLException { rows.setNull(a, b, c); }
	public void setNull(int a, int b) throws SQLException { rows.setNull(a, b); }
	/**
	 * With a target SQL type, the value is converted first; the fourth argument is the scale for
	 * numeric types or the length for others.
	 */
	public void setObject(String a, Object b, int c, int d) throws SQLException { rows.setObject(a, b, c, d); }
	public void setObject(String a, Object b, int c) throws SQLException { rows.setObject(a, b, c); }
	public void setObject(String a, Object b) throws SQLException { rows.setObject(a, b); }
	public void setObject(int a, Object b, int c, int d) throws SQLException { rows.setObject(a, b, c, d); }
	public void setObject(int a, Object b, int c) throws SQLException { rows.setObject(a, b, c); }
	public void setObject(int a, Object b) throws SQLException { rows.setObject(a, b); }
	/**
	 * The password and username set here are used when execute opens its connection.
	 */
	public void setPassword(String a) throws SQLException { rows.setPassword(a); }
	public void setQueryTimeout(int a) throws SQLException { rows.setQueryTimeout(a); }
	/**
	 * While read-only is true, rows refuses changes to the held rows.
	 */
	public void setReadOnly(boolean a) throws SQLException { rows.setReadOnly(a); }
	public void setRef(int a, Ref b) throws SQLException { rows.setRef(a, b); }
	public void setRowId(String a, RowId b) throws SQLException { rows.setRowId(a, b); }
	public void setRowId(int a, RowId b) throws SQLException { rows.setRowId(a, b); }
	public void setSQLXML(String a, SQLXML b) throws SQLException { rows.setSQLXML(a, b); }
	public void setSQLXML(int a, SQLXML b) throws SQLException { rows.setSQLXML(a, b); }
	public void setShort(String a, short b) throws SQLException { rows.setShort(a, b); }
	public void setShort(int a, short b) throws SQLException { rows.setShort(a, b); }
	public void setString(String a, String b) throws SQLException { rows.setString(a, b); }
	public void setString(int a, String b) throws SQLException { rows.setString(a, b); }
	public void setTime(String a, Time b, Calendar c) throws SQLException { rows.setTime(a, b, c); }
	public void setTime(String a, Time b) throws SQLException { rows.setTime(a, b); }
	public void setTime(int a, Time b, Calendar c) throws SQLException { rows.setTime(a, b, c); }
	public void setTime(int a, Time b) throws SQLException { rows.setTime(a, b); }
	public void setTimestamp(String a, Timestamp b, Calendar c) throws SQLException { rows.setTimestamp(a, b, c); }
	public void setTimestamp(String a, Timestamp b) throws SQLException { rows.setTimestamp(a, b); }
	public void setTimestamp(int a, Timestamp b, Calendar c) throws SQLException { rows.setTimestamp(a, b, c); }
	public void setTimestamp(int a, Timestamp b) throws SQLException { rows.setTimestamp(a, b); }
	/**
	 * Takes one of the java.sql.Connection TRANSACTION_ constants and applies it to the connection
	 * that execute uses.
	 */
	public void setTransactionIsolation(int a) throws SQLException { rows.setTransactionIsolation(a); }
	/**
	 * Takes one of the ResultSet TYPE_ constants and decides which cursor moves rows allows.
	 */
	public void setType(int a) throws SQLException { rows.setType(a); }
	/**
	 * getObject uses this map in every form that has no map argument of its own.
	 */
	public void setTypeMap(Map<String, Class<?>> a) throws SQLException { rows.setTypeMap(a); }
	public void setURL(int a, URL b) throws SQLException { rows.setURL(a, b); }
	/**
	 * The JDBC URL that rows connects to during execute, as an alternative to the data source
	 * name.
	 */
	public void setUrl(String a) throws SQLException { rows.setUrl(a); }
	public void setUsername(String a) throws SQLException { rows.setUsername(a); }
	/**
	 * The update methods change a column of the current row, or of the insert row after
	 * moveToInsertRow; the change is kept only when updateRow or insertRow follows, and
	 * cancelRowUpdates drops it.
	 */
	public void updateArray(String a, Array b) throws SQLException { rows.updateArray(a, b); }
	public void updateArray(int a, Array b) throws SQLException { rows.updateArray(a, b); }
	/**
	 * The overloads with an int or long length read that many bytes or characters; the overload
	 * without a length reads to the end.
	 */
	public void updateAsciiStream(String a, InputStream b, int c) throws SQLException { rows.updateAsciiStream(a, b, c); }
	public void updateAsciiStream(String a, InputStream b, long c) throws SQLException { rows.updateAsciiStream(a, b, c); }
	public void updateAsciiStream(String a, InputStream b) throws SQLException { rows.updateAsciiStream(a, b); }
	public void updateAsciiStream(int a, InputStream b, int c) throws SQLException { rows.updateAsciiStream(a, b, c); }
	public void updateAsciiStream(int a, InputStream b, long c) throws SQLException { rows.updateAsciiStream(a, b, c); }
	public void updateAsciiStream(int a, InputStream b) throws SQLException { rows.updateAsciiStream(a, b); }
	public void updateBigDecimal(String a, BigDecimal b) throws SQLException { rows.updateBigDecimal(a, b); }
	public void updateBigDecimal(int a, BigDecimal b) throws SQLException { rows.updateBigDecimal(a, b); }
	public void updateBinaryStream(String a, InputStream b, int c) throws SQLException { rows.updateBinaryStream(a, b, c); }
	public void updateBinaryStream(String a, InputStream b, long c) throws SQLException { rows.updateBinaryStream(a, b, c); }
	public void updateBinaryStream(String a, InputStream b) throws SQLException { rows.updateBinaryStream(a, b); }
	public void updateBinaryStream(int a, InputStream b, int c) throws SQLException { rows.updateBinaryStream(a, b, c); }
	public void updateBinaryStream(int a, InputStream b, long c) throws SQLException { rows.updateBinaryStream(a, b, c); }
	public void updateBinaryStream(int a, InputStream b) throws SQLException { rows.updateBinaryStream(a, b); }
	public void updateBlob(String a, InputStream b, long c) throws SQLException { rows.updateBlob(a, b, c); }
	public void updateBlob(String a, InputStream b) throws SQLException { rows.updateBlob(a, b); }
	public void updateBlob(String a, Blob b) throws SQLException { rows.updateBlob(a, b); }
	public void updateBlob(int a, InputStream b, long c) throws SQLException { rows.updateBlob(a, b, c); }
	public void updateBlob(int a, InputStream b) throws SQLException { rows.updateBlob(a, b); }
	public void updateBlob(int a, Blob b) throws SQLException { rows.updateBlob(a, b); }
	public void updateBoolean(String a, boolean b) throws SQLException { rows.updateBoolean(a, b); }
	public void updateBoolean(int a, boolean b) throws SQLException { rows.updateBoolean(a, b); }
	public void updateByte(String a, byte b) throws SQLException { rows.updateByte(a, b); }
	public void updateByte(int a, byte b) throws SQLException { rows.updateByte(a, b); }
	public void updateBytes(String a, byte[] b) throws SQLException { rows.updateBytes(a, b); }
	public void updateBytes(int a, byte[] b) throws SQLException { rows.updateBytes(a, b); }
	public void updateCharacterStream(String a, Reader b, int c) throws SQLException { rows.updateCharacterStream(a, b, c); }
	public void updateCharacterStream(String a, Reader b, long c) throws SQLException { rows.updateCharacterStream(a, b, c); }
	public void updateCharacterStream(String a, Reader b) throws SQLException { rows.updateCharacterStream(a, b); }
	public void updateCharacterStream(int a, Reader b, int c) throws SQLException { rows.updateCharacterStream(a, b, c); }
	public void updateCharacterStream(int a, Reader b, long c) throws SQLException { rows.updateCharacterStream(a, b, c); }
	public void updateCharacterStream(int a, Reader b) throws SQLException { rows.updateCharacterStream(a, b); }
	public void updateClob(String a, Reader b, long c) throws SQLException { rows.updateClob(a, b, c); }
	public void updateClob(String a, Reader b) throws SQLException { rows.updateClob(a, b); }
	public void updateClob(String a, Clob b) throws SQLException { rows.updateClob(a, b); }
	public void updateClob(int a, Reader b, long c) throws SQLException { rows.updateClob(a, b, c); }
	public void updateClob(int a, Reader b) throws SQLException { rows.updateClob(a, b); }
	public void updateClob(int a, Clob b) throws SQLException { rows.updateClob(a, b); }
	public void updateDate(String a, Date b) throws SQLException { rows.updateDate(a, b); }
	public void updateDate(int a, Date b) throws SQLException { rows.updateDate(a, b); }
	public void updateDouble(String a, double b) throws SQLException { rows.updateDouble(a, b); }
	public void updateDouble(int a, double b) throws SQLException { rows.updateDouble(a, b); }
	public void updateFloat(String a, float b) throws SQLException { rows.updateFloat(a, b); }
	public void updateFloat(int a, float b) throws SQLException { rows.updateFloat(a, b); }
	public void updateInt(String a, int b) throws SQLException { rows.updateInt(a, b); }
	public void updateInt(int a, int b) throws SQLException { rows.updateInt(a, b); }
	public void updateLong(String a, long b) throws SQLException { rows.updateLong(a, b); }
	public void updateLong(int a, long b) throws SQLException { rows.updateLong(a, b); }
	public void updateNCharacterStream(String a, Reader b, long c) throws SQLException { rows.updateNCharacterStream(a, b, c); }
	public void updateNCharacterStream(String a, Reader b) throws SQLException { rows.updateNCharacterStream(a, b); }
	public void updateNCharacterStream(int a, Reader b, long c) throws SQLException { rows.updateNCharacterStream(a, b, c); }
	public void updateNCharacterStream(int a, Reader b) throws SQLException { rows.updateNCharacterStream(a, b); }
	public void updateNClob(String a, Reader b, long c) throws SQLException { rows.updateNClob(a, b, c); }
	public void updateNClob(String a, Reader b) throws SQLException { rows.updateNClob(a, b); }
	public void updateNClob(String a, NClob b) throws SQLException { rows.updateNClob(a, b); }
	public void updateNClob(int a, Reader b, long c) throws SQLException { rows.updateNClob(a, b, c); }
	public void updateNClob(int a, Reader b) throws SQLException { rows.updateNClob(a, b); }
	public void updateNClob(int a, NClob b) throws SQLException { rows.updateNClob(a, b); }
	public void updateNString(String a, String b) throws SQLException { rows.updateNString(a, b); }
	public void updateNString(int a, String b) throws SQLException { rows.updateNString(a, b); }
	/**
	 * Sets the column of the current row or the insert row to SQL NULL.
	 */
	public void updateNull(String a) throws SQLException { rows.updateNull(a); }
	public void updateNull(int a) throws SQLException { rows.updateNull(a); }
	/**
	 * The int argument is the scale for numeric values or the length for others, as in setObject.
	 */
	public void updateObject(String a, Object b, int c) throws SQLException { rows.updateObject(a, b, c); }
	public void updateObject(String a, Object b) throws SQLException { rows.updateObject(a, b); }
	public void updateObject(int a, Object b, int c) throws SQLException { rows.updateObject(a, b, c); }
	public void updateObject(int a, Object b) throws SQLException { rows.updateObject(a, b); }
	public void updateRef(String a, Ref b) throws SQLException { rows.updateRef(a, b); }
	public void updateRef(int a, Ref b) throws SQLException { rows.updateRef(a, b); }
	/**
	 * Writes the pending column changes into the current row held by rows.
	 */
	public void updateRow() throws SQLException { rows.updateRow(); }
	public void updateRowId(String a, RowId b) throws SQLException { rows.updateRowId(a, b); }
	public void updateRowId(int a, RowId b) throws SQLException { rows.updateRowId(a, b); }
	public void updateSQLXML(String a, SQLXML b) throws SQLException { rows.updateSQLXML(a, b); }
	public void updateSQLXML(int a, SQLXML b) throws SQLException { rows.updateSQLXML(a, b); }
	public void updateShort(String a, short b) throws SQLException { rows.updateShort(a, b); }
	public void updateShort(int a, short b) throws SQLException { rows.updateShort(a, b); }
	public void updateString(String a, String b) throws SQLException { rows.updateString(a, b); }
	public void updateString(int a, String b) throws SQLException { rows.updateString(a, b); }
	public void updateTime(String a, Time b) throws SQLException { rows.updateTime(a, b); }
	public void updateTime(int a, Time b) throws SQLException { rows.updateTime(a, b); }
	public void updateTimestamp(String a, Timestamp b) throws SQLException { rows.updateTimestamp(a, b); }
	public void updateTimestamp(int a, Timestamp b) throws SQLException { rows.updateTimestamp(a, b); }
	/**
	 * Tells whether the last getter read SQL NULL, e.g. when getInt returned 0 for a NULL column;
	 * this works only because every getter above reads through the same rows, which records that
	 * last read.
	 */
	public boolean wasNull() throws SQLException { return rows.wasNull(); }
}
