package com.gartadex.ui;

import android.view.View;

public final class MotorActionListener implements View.OnClickListener {
    public final MotorActivity activity;
    public final int actionId;

    public MotorActionListener(MotorActivity activity, int actionId) {
        this.activity = activity; this.actionId = actionId;
    }
    @Override
    public void onClick(View v) {
        if (actionId == 0) MotorActivity.onOpenSessionClick(activity, v);
        else               MotorActivity.onCloseSessionClick(activity, v);
    }
}
