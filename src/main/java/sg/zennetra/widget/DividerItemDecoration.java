/*
 * This decoration reserves a gap of dividerSize pixels after each RecyclerView item and paints a
 * solid rectangle in that gap. The gap is below items in vertical mode and to their right in
 * horizontal mode. The constructor turns the dp size into pixels once and prepares an anti-aliased
 * fill paint in the given color. getItemOffsets makes the space, and onDraw paints it before the
 * items are drawn.
 */
package sg.zennetra.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * <b>desc</b>：RecyClerView Item 分割线
 * 可以设置方向(垂直或者水平)
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private int orientation;//布局方向

    private int dividerSize;//分割线size

    private Paint paint;

    /**
     * 通用分割线
     */
    public DividerItemDecoration(Context context, int orientation, int dp, int color) {
        this.orientation = orientation;
        dividerSize = dpToPx(context, dp);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * dp转px
     */
    private int dpToPx(Context context, float dp) {
        // Example: 1 dp at a display density of 3.0 gives 3 px. The cast truncates any fraction,
        // so 1 dp at density 1.5 gives 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Every item gets the offset, including the last one, even though the draw loops paint
            // no divider after the last attached child.
            outRect.set(0, 0, 0, dividerSize);
        } else {
            outRect.set(0, 0, dividerSize, 0);
        }
    }

    /**
     * 绘制垂直方向的分割线
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        // The divider spans the parent's width inside its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childSize = parent.getChildCount();
        // The loop stops one short of the child count, so nothing is drawn after the last attached
        // child. With zero or one child, nothing is drawn at all.
        for (int i = 0; i < childSize - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the child's bottom margin, so it fills exactly the gap that
            // getItemOffsets reserved.
            int top = child.getBottom() + layoutParams.bottomMargin;
            int bottom = top + dividerSize;
            c.drawRect(left, top, right, bottom, paint);
        }
    }

    /**
     * 绘制水平方向的分割线
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        // Here left and right hold the vertical bounds, and top and bottom the horizontal ones, as
        // drawRect's argument order shows.
        int left = parent.getPaddingTop();
        int right = parent.getHeight() - parent.getPaddingBottom();

        int childSize = parent.getChildCount();
        for (int i = 0; i < childSize - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getRight() + layoutParams.rightMargin;
            int bottom = top + dividerSize;
            c.drawRect(top, left, bottom, right, paint);
        }
    }

}
