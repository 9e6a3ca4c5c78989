/*
 * Declares a public class with no fields or methods at all.
 */
package com.dorbevel.net;

public class DynamicClass
{
}
