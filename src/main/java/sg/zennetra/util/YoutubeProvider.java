/*
 * An SnsItem named "Youtube" that starts hidden: logout, login and onActivityResult do nothing,
 * both token getters return null, and hasPublishPermission always returns true.
 */
package sg.zennetra.util;

import android.app.Activity;
import android.content.Intent;

class YoutubeProvider extends SnsItem {
	YoutubeProvider() {
		this.name = "Youtube";
		this.visible = false;
	}

	@Override
	void logout() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void login(Activity activity) {

	}

	@Override
	public String getToken() {
		return null;
	}

	@Override
	public String getTokenSecret() {
		return null;
	}

	@Override
	public boolean hasPublishPermission() {
		return true;
	}
}
