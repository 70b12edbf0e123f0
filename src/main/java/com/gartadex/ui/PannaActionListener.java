package com.gartadex.ui;

import android.view.View;

public final class PannaActionListener implements View.OnClickListener {
    public final PannaActivity activity;
    public final int actionId;

    public PannaActionListener(PannaActivity activity, int actionId) {
        this.activity = activity; this.actionId = actionId;
    }
    @Override
    public void onClick(View v) {
        if (actionId == 0) PannaActivity.onOpenSessionClick(activity, v);
        else               PannaActivity.onCloseSessionClick(activity, v);
    }
}
