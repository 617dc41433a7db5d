package sg.zennetra.widget;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import sg.zennetra.WebActivity;

/**
 * Clickable link: a click opens url in WebActivity titled name.
 */
public class LinkUrlSpan extends ClickableSpan {
    protected String url;
    /** The link's text (page title; the tag for the tag spans). */
    protected String name;

    public LinkUrlSpan(String url, String name) {
        this.url = url;
        this.name = name;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(widget.getContext(), WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", name);
        widget.getContext().startActivity(intent);
    }
}
