package com.gartadex.ui;

import android.view.View;

public final class SingleDigitBulkMenuListener implements View.OnClickListener {
    public final SingleDigitBulkActivity activity;
    public final int actionId;

    public SingleDigitBulkMenuListener(SingleDigitBulkActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View v) {
        switch (actionId) {
            case 0: SingleDigitBulkActivity.onClearClick(activity, v); break;
            default: SingleDigitBulkActivity.onMenuClick(activity, v); break;
        }
    }
}
