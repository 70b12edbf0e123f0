package com.gartadex.ui;

import android.view.View;

// Digit button listener shared by the bulk activities; viewId selects the activity.
public final class BulkDigitClickListener implements View.OnClickListener {
    public final BaseLocaleActivity activity;
    public final int digit;
    public final int viewId;

    /**
     * digit is forwarded as is. viewId picks the activity, and activity must be that subclass or
     * the click throws ClassCastException.
     */
    public BulkDigitClickListener(BaseLocaleActivity activity, int digit, int viewId) {
        this.activity = activity;
        this.digit = digit;
        this.viewId = viewId;
    }

    @Override public void onClick(View v) {
        switch (viewId) {
            case 0: DoublePanaBulkActivity.onDigitClick((DoublePanaBulkActivity) activity, digit, v); break;
            case 1: SingleDigitBulkActivity.onDigitClick((SingleDigitBulkActivity) activity, digit, v); break;
            // Any viewId other than 0 or 1 goes here.
            default: SinglePanaBulkActivity.onDigitClick((SinglePanaBulkActivity) activity, digit, v); break;
        }
    }
}
