// Stands in for PhotoDraweeView 1.1.x (me.relex.photodraweeview.OnViewTapListener).
package me.relex.photodraweeview;

import android.view.View;

/**
 * Told of a tap outside the shown photo, with the raw view coordinates.
 */
public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
