// Stands in for SuperAdapter 3.6.x (org.byteam.superadapter.IMulItemViewType).
package org.byteam.superadapter;

/**
 * Gives a SuperAdapter one layout per view type.
 */
public interface IMulItemViewType<T> {
    int getViewTypeCount();

    int getItemViewType(int position, T t);

    int getLayoutId(int viewType);
}
