// Stands in for SmartRefreshLayout 1.0.3 (com.scwang.smartrefresh.layout.constant.SpinnerStyle).
package com.scwang.smartrefresh.layout.constant;

/**
 * How a header moves: Translate slides it down together with the content.
 */
public enum SpinnerStyle {
    Translate
}
