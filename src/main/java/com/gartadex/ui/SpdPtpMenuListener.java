package com.gartadex.ui;

import android.view.View;

public final class SpdPtpMenuListener implements View.OnClickListener {
    public final SPDPTPActivity activity;
    public final int actionId;

    public SpdPtpMenuListener(SPDPTPActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    /**
     * actionId 0 clears focus. Any other value shows the breakdown.
     */
    @Override public void onClick(View v) {
        if (actionId == 0) SPDPTPActivity.onClearFocusClick(activity, v);
        else SPDPTPActivity.onBreakdownClick(activity, v);
    }
}
