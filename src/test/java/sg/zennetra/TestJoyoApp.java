package sg.zennetra;

/**
 * JoyoApp as Robolectric hosts it: its ApplicationInfo names a native library folder, as a
 * device's does (Robolectric leaves it null, and SoLoader, which Fresco starts, needs one).
 * Robolectric picks this class for JoyoApp by its name.
 */
public class TestJoyoApp extends JoyoApp {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getFilesDir().getParent() + "/lib";
        super.onCreate();
    }
}
