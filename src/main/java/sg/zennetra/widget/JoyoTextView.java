/*
 * Each constructor passes to initAttributes, which reads index 0 of the JoyoText styleable as a
 * boolean (true when unset) and picks JoyoApp's bold or regular typeface.
 */
package sg.zennetra.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.JoyoApp;

/**
 * TextView in the app's typeface: bold unless the first JoyoText attribute is false.
 */
public class JoyoTextView extends AppCompatTextView {

    public JoyoTextView(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public JoyoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public JoyoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // attrs is null from the one-argument constructor, and then only defStyleAttr and the
        // theme can supply the value.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.JoyoText, defStyleAttr, 0);
        boolean bold = typedArray.getBoolean(0, true);
        setTypeface(bold ? JoyoApp.getBoldTypeface() : JoyoApp.getTypeface());
        // After recycle the TypedArray goes back to the pool and must not be read again.
        typedArray.recycle();
    }
}
