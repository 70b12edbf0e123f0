package com.gartadex.ui;

import android.view.View;

public final class GamePlayActionListener implements View.OnClickListener {
    public final GamePlayActivity activity;
    public final int actionId;

    public GamePlayActionListener(GamePlayActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    /**
     * Six handlers share one listener class. Ids 0 to 4 are explicit, and anything else, negatives
     * included, goes to onDigitNumberClick.
     */
    @Override public void onClick(View v) {
        switch (actionId) {
            case 0: GamePlayActivity.onAddMoreBidClick(activity, v); break;
            case 1: GamePlayActivity.onSubmitBidsClick(activity, v); break;
            case 2: GamePlayActivity.onKpOpenNumberClick(activity, v); break;
            case 3: GamePlayActivity.onKpCloseNumberClick(activity, v); break;
            case 4: GamePlayActivity.onSpDpTpNumberClick(activity, v); break;
            default: GamePlayActivity.onDigitNumberClick(activity, v); break;
        }
    }
}
