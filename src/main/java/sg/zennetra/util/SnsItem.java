package sg.zennetra.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.util.Log;

import com.lib.json.JsonObject;

import java.util.Date;

import sg.zennetra.JoyoApp;

public abstract class SnsItem {
    protected static String TAG = SnsItem.class.getName();
    /**
     * These four fields are written by save and read back by load under matching JSON keys.
     */
    String name; //store as well
    boolean on; //store as well
    boolean tipShown; //store as well
    boolean visible = false; //store as well

    public abstract String getToken();

    public abstract String getTokenSecret();

    /**
     * @return true when a valid token with publish permission exists
     */
    public abstract boolean hasPublishPermission();

    public abstract void login(Activity activity);

    void save() {
        JsonObject json = new JsonObject();
        json.put("mName", name);
        json.put("mIsOn", on);
        json.put("mTipShow", tipShown);
        json.put("mVisible", visible);
        String str = json.toJsonString();
        Log.d(TAG, "save()  json=" + str);
        JoyoApp.getPreferences().putString(getStorageKey(), str);
    }

    /**
     * The key depends on name, so name must be set before load or save runs.
     */
    String getStorageKey() {
        return "multi_sns_item_" + name;
    }

    void load() {
        JsonObject json = JoyoApp.getPreferences().getJsonObject(getStorageKey());
        if (json != null) {
            // A stored name replaces the subclass one and goes into later storage keys. A missing
            // mName gives an empty name.
            name = json.getStringOrEmpty("mName");
            on = json.getBoolean("mIsOn");
            tipShown = json.getBoolean("mTipShow");
            visible = json.getBoolean("mVisible");
            Log.d(TAG, "load() " + json);
        }
    }

    public String getName() {
        return name;
    }

    public void turnOff() {
        on = false;
        save();
    }

    boolean isExpiringSoon(Date expirationDate) {
        if (expirationDate != null) {
            Date now = new Date();
            // Counts whole days left, truncated: 9 days 23 hours gives 9 and counts as expiring
            // soon, while 10 days 1 hour gives 10 and does not. Past dates and null also return
            // true.
            long dateOff = (expirationDate.getTime() - now.getTime()) / AlarmManager.INTERVAL_DAY;
            Log.d(TAG, "facebook expiration now=" + now + " exp=" + expirationDate + " dateOff=" + dateOff);
            return dateOff < 10;
        }
        return true;
    }

    @Override
    public String toString() {
        return "mName=" + name + " mIsOn" + on;
    }

    public void turnOn() {
        on = true;
        save();
    }

    public boolean isOn() {
        return on;
    }

    public void setVisible(boolean visible) {
        if (visible != this.visible) {
            this.visible = visible;
            save();
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * True when the server's share flag has not made this item visible, so its share button is
     * left out.
     */
    public boolean shouldHideShare() {
        return !visible;
    }

    abstract void logout();

    abstract void onActivityResult(int requestCode, int resultCode, Intent data);

}
