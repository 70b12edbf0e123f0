package com.gartadex.ui;

import android.view.View;

public final class SingleDigitClickListener implements View.OnClickListener {
    public final SingleDigitActivity activity;
    public final int actionId;

    public SingleDigitClickListener(SingleDigitActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    /**
     * actionId 0 changes the game. Any other value adds more bids.
     */
    @Override public void onClick(View v) {
        if (actionId == 0) SingleDigitActivity.onChangeGameClick(activity, v);
        else SingleDigitActivity.onAddMoreBidsClick(activity, v);
    }
}
