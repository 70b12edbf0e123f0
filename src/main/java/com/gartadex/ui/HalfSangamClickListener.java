package com.gartadex.ui;

import android.view.View;

public final class HalfSangamClickListener implements View.OnClickListener {
    public final HalfSangamActivity activity;
    public final int actionId;

    public HalfSangamClickListener(HalfSangamActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View v) {
        switch (actionId) {
            case 0: HalfSangamActivity.onBreakdownClick(activity, v); break;
            default: HalfSangamActivity.onAddMoreBidsClick(activity, v); break;
        }
    }
}
