/*
 * Declares a public class that has no members of its own.
 */
package com.dorbevel.naming.user;

public class GroupContext
{
}
