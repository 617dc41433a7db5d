/*
 * Clickable tag link drawn bold, without underline, in a fixed opaque color. A click runs the
 * optional callback, then opens TagActivity with the inherited name, the description and a "text"
 * origin. Each span can carry start and end offsets, and PositionComparator orders spans by start
 * alone.
 */
package sg.zennetra.widget;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.view.View;

import java.util.Comparator;

import sg.zennetra.JoyoApp;
import sg.zennetra.tag.TagActivity;
import sg.zennetra.util.Tools;

public class TagIndexUrlSpan extends LinkUrlSpan {
  private int start;
  private int end;
  protected String description;
  protected Tools.Callback clickListener;

  public TagIndexUrlSpan(String text, String url) {
    super(text, url);
  }

  public void setRange(int start, int end) {
    this.start = start;
    this.end = end;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  public void setClickListener(@NonNull Tools.Callback clickListener) {
    this.clickListener = clickListener;
  }

  /**
   * The callback runs before the activity starts, and a null listener is simply skipped.
   */
  @Override
  public void onClick(View view) {
    if (null != clickListener)
      clickListener.onComplete();
    Intent intent = new Intent(view.getContext(), TagActivity.class);
    intent.putExtra("name", name);
    intent.putExtra("desc", description);
    intent.putExtra("from", "text");
    view.getContext().startActivity(intent);
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    ds.setUnderlineText(false); // this removes the underline
    ds.setTypeface(JoyoApp.getBoldTypeface());
    ds.setARGB(0xFF, 0xFF, 0xDE, 0x2A);
  }

  public static final class PositionComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
      return comparePositions((TagIndexUrlSpan) o1, (TagIndexUrlSpan) o2);
    }

    /**
     * Spans with equal starts compare as 0 whatever their ends, e.g. ranges 4-8 and 4-12 tie.
     */
    public int comparePositions(TagIndexUrlSpan span1, TagIndexUrlSpan span2) {
      int start1 = span1.getStart();
      int start2 = span2.getStart();
      if (start1 < start2) {
        return -1;
      } else if (start1 == start2) {
        return 0;
      } else {
        return 1;
      }
    }
  }
}
