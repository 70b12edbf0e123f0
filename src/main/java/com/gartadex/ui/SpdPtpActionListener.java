package com.gartadex.ui;

import android.view.View;

public final class SpdPtpActionListener implements View.OnClickListener {
    public final SPDPTPActivity activity;
    public final int actionId;

    public SpdPtpActionListener(SPDPTPActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    /**
     * actionId 0 submits bids. Any other value adds more bids rather than doing nothing.
     */
    @Override public void onClick(View v) {
        if (actionId == 0) SPDPTPActivity.onSubmitBidsClick(activity, v);
        else SPDPTPActivity.onAddMoreBidsClick(activity, v);
    }
}
