package com.dorbevel.sql;

import java.util.EventListener;

/**
 * Listener registered on an OrionCMTDataSource through addDataSourceListener.
 */
public interface DataSourceListener extends EventListener {
}
