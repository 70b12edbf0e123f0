package com.gartadex.ui;

import android.view.View;

public final class MotorClickListener implements View.OnClickListener {
    public final MotorActivity activity;
    public final int actionId;

    public MotorClickListener(MotorActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    /**
     * actionId 0 changes the game. Any other value places a bid.
     */
    @Override public void onClick(View v) {
        if (actionId == 0) MotorActivity.onChangeGameClick(activity, v);
        else MotorActivity.onPlaceBidClick(activity, v);
    }
}
