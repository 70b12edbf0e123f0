package com.gartadex.ui;

import android.view.View;

public final class GamePlayCommandListener implements View.OnClickListener {
    public final GamePlayActivity activity;
    public final int actionId;

    public GamePlayCommandListener(GamePlayActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View v) {
        switch (actionId) {
            case 0: GamePlayActivity.onHalfSangamClick(activity, v); break;
            case 1: GamePlayActivity.onClearBidsClick(activity, v); break;
            case 2: GamePlayActivity.onDigitInputClick(activity, v); break;
            case 3: GamePlayActivity.onTimerMenuClick(activity, v); break;
            default: GamePlayActivity.onWalletClick(activity, v); break;
        }
    }
}
