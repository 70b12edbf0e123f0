package com.gartadex.ui;

import android.view.View;

public final class JodiBulkClickListener implements View.OnClickListener {
    public final JodiBulkActivity activity;
    public final int actionId;

    public JodiBulkClickListener(JodiBulkActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    /**
     * actionId 0 changes the game. Every other value, negatives included, submits, so a new action
     * needs its own branch.
     */
    @Override public void onClick(View v) {
        if (actionId == 0) JodiBulkActivity.onChangeGameClick(activity, v);
        else JodiBulkActivity.onSubmitClick(activity, v);
    }
}
