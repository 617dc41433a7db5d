// Stands in for SmartRefreshLayout 1.0.3 (com.scwang.smartrefresh.layout.footer.ClassicsFooter).
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

/**
 * A 60dp footer with a spinner and a line of text that follows the load-more state.
 */
public class ClassicsFooter extends LinearLayout implements RefreshFooter {
    private final TextView mTitle;
    private final ProgressBar mProgress;

    public ClassicsFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setMinimumHeight((int) (60 * context.getResources().getDisplayMetrics().density));
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgress.setVisibility(GONE);
        addView(mProgress);
        mTitle = new TextView(context);
        mTitle.setText("Pull up to load more");
        addView(mTitle);
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onStartAnimator(RefreshLayout layout, int height, int extendHeight) {
        mProgress.setVisibility(VISIBLE);
    }

    @Override
    public int onFinish(RefreshLayout layout, boolean success) {
        mProgress.setVisibility(GONE);
        mTitle.setText(success ? "Load finished" : "Load failed");
        return 300;
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        if (newState == RefreshState.PullToUpLoad || newState == RefreshState.None) {
            mTitle.setText("Pull up to load more");
        } else if (newState == RefreshState.ReleaseToLoad) {
            mTitle.setText("Release to load more");
        } else if (newState == RefreshState.Loading) {
            mTitle.setText("Loading...");
        }
    }
}
