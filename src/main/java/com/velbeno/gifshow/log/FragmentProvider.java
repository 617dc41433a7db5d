/*
 * Supplies a fragment, either a default one or one chosen by position.
 */
package com.velbeno.gifshow.log;

import android.support.v4.app.Fragment;

public interface FragmentProvider {
    Fragment getFragment();

    Fragment getFragment(int position);
}
