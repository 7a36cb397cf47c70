/* Stand-in for QMUI's QMUIEmptyView (not served by any registry here): only the members this app calls. */
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A centred column: a spinner, a title and a detail line. Shown either loading (spinner only)
 * or with texts (no spinner); hide() takes the whole view away.
 */
public class QMUIEmptyView extends LinearLayout {

    private final ProgressBar mLoading;
    private final TextView mTitle;
    private final TextView mDetail;

    public QMUIEmptyView(Context context) {
        this(context, null);
    }

    public QMUIEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mLoading = new ProgressBar(context);
        mTitle = new TextView(context);
        mTitle.setTextSize(16);
        mTitle.setGravity(Gravity.CENTER);
        mDetail = new TextView(context);
        mDetail.setTextSize(14);
        mDetail.setTextColor(Color.GRAY);
        mDetail.setGravity(Gravity.CENTER);
        addView(mLoading);
        addView(mTitle);
        addView(mDetail);
        mTitle.setVisibility(GONE);
        mDetail.setVisibility(GONE);
    }

    public void show(boolean loading) {
        mLoading.setVisibility(loading ? VISIBLE : GONE);
        mTitle.setVisibility(GONE);
        mDetail.setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /** A null text leaves its line out. */
    public void show(String titleText, String detailText) {
        mLoading.setVisibility(GONE);
        mTitle.setText(titleText);
        mTitle.setVisibility(titleText == null ? GONE : VISIBLE);
        mDetail.setText(detailText);
        mDetail.setVisibility(detailText == null ? GONE : VISIBLE);
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
