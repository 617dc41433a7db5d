/*
 * An EditText that chooses a bold or regular app typeface from a styled attribute. It can report
 * the back key to a listener before the input method handles it.
 */
package sg.zennetra.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.JoyoApp;

public class JoyoEditText extends AppCompatEditText {

    private boolean customFont;

    private BackListener backListener;

    public interface BackListener {
        void onBack();
    }

    public JoyoEditText(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public JoyoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public JoyoEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    /**
     * The font flag is true unless index 0 of the JoyoText styleable sets it false. A null attrs
     * keeps true, which selects the bold typeface.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {


        customFont = true;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.JoyoText, defStyleAttr, 0);

        customFont = typedArray.getBoolean(0, customFont);

        setTypeface(customFont ? JoyoApp.getBoldTypeface() : JoyoApp.getTypeface());

        // The TypedArray is recycled only after the value has been read.
        typedArray.recycle();
    }



    public void setBackListener(BackListener listener) {
        backListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // With a listener set, every back key event is consumed before the input method sees it.
        // The event's action is not checked, so onBack runs for both key down and key up.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && backListener != null) {
            backListener.onBack();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

}
