/*
 * Builds a scrolling debug form in code. It has a check box for each flag key, a text field for
 * api_server and a number field for each integer key, and each control starts from the current
 * AppConstants value. The Save button calls save(), which copies every control into the shared
 * preference store and closes the activity. Keys, views and starting values line up by index
 * across the parallel arrays.
 */
package sg.zennetra;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lib.cache.KeyValueStore;

/**
 * Debug settings (opened from Settings in debug mode): edits the preferences AppConstants reads.
 * Save writes them to the store and closes the screen; they apply from the next start.
 */
public class DebugActivity extends JoyoActivity {
    /**
     * Order must match the flags array in onCreate; each key also serves as its check box label.
     */
    private static final String[] FLAG_KEYS = {"debug", "debug_env", "texture_player"};
    /**
     * Order must match the ints array in onCreate; each key is also its field label.
     */
    private static final String[] INT_KEYS = {"cdn_server", "prefetch_speed", "prefetch_quick_percent",
            "prefetch_quick_speed", "prefetch_start_percent", "prefetch_total_size"};
    /**
     * Sized from the key arrays, so view i always belongs to key i.
     */
    private final CheckBox[] flagViews = new CheckBox[FLAG_KEYS.length];
    private final EditText[] intViews = new EditText[INT_KEYS.length];
    private EditText apiServerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Must have as many entries as FLAG_KEYS, or the loop below indexes past its end.
        boolean[] flags = {AppConstants.debugMode, AppConstants.debugEnv, AppConstants.texturePlayer};
        for (int i = 0; i < FLAG_KEYS.length; i++) {
            flagViews[i] = new CheckBox(this);
            flagViews[i].setText(FLAG_KEYS[i]);
            flagViews[i].setChecked(flags[i]);
            layout.addView(flagViews[i]);
        }
        apiServerView = addField(layout, "api_server", AppConstants.apiServer, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Must have as many entries as INT_KEYS; each value is shown as decimal text.
        int[] ints = {AppConstants.cdnServer, AppConstants.prefetchSpeed, AppConstants.prefetchQuickPercent,
                AppConstants.prefetchQuickSpeed, AppConstants.prefetchStartPercent, AppConstants.prefetchTotalSize};
        for (int i = 0; i < INT_KEYS.length; i++) {
            intViews[i] = addField(layout, INT_KEYS[i], String.valueOf(ints[i]), InputType.TYPE_CLASS_NUMBER);
        }
        Button save = new Button(this);
        save.setText("Save");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        layout.addView(save);
        // The ScrollView keeps every field reachable when the form is taller than the screen.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    /**
     * Adds a label and then an editor below it, and returns the editor so that save can read it.
     */
    private EditText addField(LinearLayout layout, String label, String value, int inputType) {
        TextView labelView = new TextView(this);
        labelView.setText(label);
        layout.addView(labelView);
        EditText edit = new EditText(this);
        edit.setInputType(inputType);
        edit.setText(value);
        layout.addView(edit);
        return edit;
    }

    /** Writes every field to the preferences; a number field that does not parse is left unchanged. */
    void save() {
        KeyValueStore store = JoyoApp.getPreferences();
        for (int i = 0; i < FLAG_KEYS.length; i++) {
            store.putBoolean(FLAG_KEYS[i], flagViews[i].isChecked());
        }
        // Trimmed text is stored as is, so an empty field stores "".
        store.putString("api_server", apiServerView.getText().toString().trim());
        for (int i = 0; i < INT_KEYS.length; i++) {
            try {
                // For example, " 12 " is stored as 12, while "", "abc" or "3000000000" throw, only
                // that key is skipped and the loop goes on.
                store.putInt(INT_KEYS[i], Integer.parseInt(intViews[i].getText().toString().trim()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Closes the screen only after all the writes.
        finish();
    }
}
