package com.gartadex.ui;

import android.view.View;

public final class SingleDigitActionListener implements View.OnClickListener {
    public final SingleDigitActivity activity;
    public final int actionId;

    public SingleDigitActionListener(SingleDigitActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View v) {
        if (actionId == 0) SingleDigitActivity.onShowMenuClick(activity, v);
        else SingleDigitActivity.onSubmitBidsClick(activity, v);
    }
}
