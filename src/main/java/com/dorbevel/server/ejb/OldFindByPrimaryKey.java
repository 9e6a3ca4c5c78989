/*
 * An empty class with no members and no behavior of its own.
 */
package com.dorbevel.server.ejb;

public class OldFindByPrimaryKey
{
}
