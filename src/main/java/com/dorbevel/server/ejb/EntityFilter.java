/*
 * Contract for narrowing a collection of entities to a returned collection.
 */
package com.dorbevel.server.ejb;

import java.util.Collection;

public interface EntityFilter {
   Collection filter(Collection entities);
}
