package com.gartadex.ui;

import android.view.View;

public final class GamePlayModeListener implements View.OnClickListener {
    public final GamePlayActivity activity;
    public final int actionId;

    public GamePlayModeListener(GamePlayActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View v) {
        switch (actionId) {
            case 0: GamePlayActivity.onOnlyLeftClick(activity, v); break;
            case 1: GamePlayActivity.onBothSidesClick(activity, v); break;
            case 2: GamePlayActivity.onKpBothClick(activity, v); break;
            case 3: GamePlayActivity.onKpOnlyClick(activity, v); break;
            default: GamePlayActivity.onSpCpModeClick(activity, v); break;
        }
    }
}
