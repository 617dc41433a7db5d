// Stands in for SmartRefreshLayout 1.0.3 (com.scwang.smartrefresh.layout.api.RefreshKernel).
package com.scwang.smartrefresh.layout.api;

/**
 * The layout's handle given to a header in onInitialized. The app's headers call nothing on it.
 */
public interface RefreshKernel {
}
