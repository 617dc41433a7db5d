package sg.zennetra.widget;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A span that applies a typeface and optional fake bold to the text below it, skewing the text
 * when the new typeface drops an italic style.
 */
public class StyledTypefaceSpan extends MetricAffectingSpan {
  private final Typeface typeface;
  private final boolean fakeBold;

  public StyledTypefaceSpan(boolean fakeBold, Typeface typeface) {
    this.fakeBold = fakeBold;
    this.typeface = typeface;
  }

  @Override
  public void updateDrawState(TextPaint tp) {
    applyStyle(tp, fakeBold, typeface);
  }

  @Override
  public void updateMeasureState(TextPaint p) {
    applyStyle(p, fakeBold, typeface);
  }

  /**
   * Shared by drawing and measuring so measured width matches drawn text.
   */
  private static void applyStyle(Paint paint, boolean fakeBold, Typeface typeface) {
    Typeface oldTypeface = paint.getTypeface();
    int oldStyle = oldTypeface == null ? 0 : oldTypeface.getStyle();
    // Set every time, so passing false also clears an earlier fake bold.
    paint.setFakeBoldText(fakeBold);
    if (typeface != null) {
      // Style bits the old typeface had but the new one lacks. For example, old BOLD_ITALIC (3)
      // with new BOLD (1) leaves ITALIC (2), so italics are faked by skewing.
      int fake = oldStyle & ~typeface.getStyle();
      if ((fake & Typeface.ITALIC) != 0) {
        paint.setTextSkewX(-0.25f);
      }
      paint.setTypeface(typeface);
    }
  }
}
