/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.dorbevel.naming;

public class ResourceAuthenticator
{
}
