package com.gartadex.ui;

import android.view.View;

public final class SpdPtpClickListener implements View.OnClickListener {
    public final SPDPTPActivity activity;
    public final int viewId;

    public SpdPtpClickListener(SPDPTPActivity activity, int viewId) {
        this.activity = activity;
        this.viewId = viewId;
    }

    /**
     * viewId 0 changes the game. Any other value calls onDigitsGridClick.
     */
    @Override public void onClick(View v) {
        if (viewId == 0) SPDPTPActivity.onChangeGameClick(activity, v);
        else SPDPTPActivity.onDigitsGridClick(activity, v);
    }
}
