package com.gartadex.ui;

import android.view.View;

public final class PannaClickListener implements View.OnClickListener {
    public final PannaActivity activity;
    public final int actionId;

    public PannaClickListener(PannaActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    /**
     * actionId 0 changes the game. Every other value calls the submit handler.
     */
    @Override public void onClick(View v) {
        if (actionId == 0) PannaActivity.onChangeGameClick(activity, v);
        else PannaActivity.onSubmitClick(activity, v);
    }
}
