/*
 * Clickable tag link drawn bold without underline. A click runs the optional callback, then opens
 * TagActivity with the inherited name, the description and a "video_play" origin extra.
 */
package sg.zennetra.widget;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.view.View;

import sg.zennetra.JoyoApp;
import sg.zennetra.tag.TagActivity;
import sg.zennetra.util.Tools;

public class TagUrlSpan extends LinkUrlSpan {
  protected String description;
  protected Tools.Callback clickListener;

  public TagUrlSpan(String text, String url) {
    super(text, url);
  }

  public void setClickListener(@NonNull Tools.Callback clickListener) {
    this.clickListener = clickListener;
  }

  @Override
  public void onClick(View view) {
    if (null != clickListener)
      clickListener.onComplete();
    Intent intent = new Intent(view.getContext(), TagActivity.class);
    intent.putExtra("name", name);
    intent.putExtra("desc", description);
    intent.putExtra("from", "video_play");
    view.getContext().startActivity(intent);
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    ds.setUnderlineText(false); // this removes the underline
    ds.setTypeface(JoyoApp.getBoldTypeface());
  }
}
