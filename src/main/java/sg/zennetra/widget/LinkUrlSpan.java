package sg.zennetra.widget;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import sg.zennetra.WebActivity;
import sg.zennetra.util.Tools;

/**
 * Clickable link: a click runs the callback, then opens url in WebActivity titled name.
 */
public class LinkUrlSpan extends ClickableSpan {
    protected String url;
    /** The link's text (page title; the tag for the tag spans). */
    protected String name;
    protected Tools.Callback callback;

    public LinkUrlSpan(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public void setCallback(Tools.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View widget) {
        if (callback != null) {
            callback.onComplete();
        }
        Intent intent = new Intent(widget.getContext(), WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", name);
        widget.getContext().startActivity(intent);
    }
}
