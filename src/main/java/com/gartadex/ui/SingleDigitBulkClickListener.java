package com.gartadex.ui;

import android.view.View;

public final class SingleDigitBulkClickListener implements View.OnClickListener {
    public final SingleDigitBulkActivity activity;
    public final int actionId;

    public SingleDigitBulkClickListener(SingleDigitBulkActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    /**
     * Here 0 submits and any other value changes the game, the reverse order of
     * JodiBulkClickListener.
     */
    @Override public void onClick(View v) {
        if (actionId == 0) SingleDigitBulkActivity.onSubmitClick(activity, v);
        else SingleDigitBulkActivity.onChangeGameClick(activity, v);
    }
}
