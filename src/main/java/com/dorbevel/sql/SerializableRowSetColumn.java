package com.dorbevel.sql;

import java.io.Serializable;

/**
 * Description of one column of a SerializableRowSet.
 */
public class SerializableRowSetColumn implements Serializable {
	public String name;
	public String tableName;
	public String type;
}
