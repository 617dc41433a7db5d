// Stands in for PhotoDraweeView 1.1.x (me.relex.photodraweeview.OnPhotoTapListener).
package me.relex.photodraweeview;

import android.view.View;

/**
 * Told of a tap inside the shown photo, with x and y as fractions (0..1) of the photo's rect.
 */
public interface OnPhotoTapListener {
    void onPhotoTap(View view, float x, float y);
}
