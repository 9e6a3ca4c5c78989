package com.dorbevel.server;

/**
 * Marks the main class of an application client that runs as a service: ApplicationClient creates
 * it through a public static createService() or, when the main class implements this, through its
 * no-argument constructor.
 */
public interface Service
{
}
