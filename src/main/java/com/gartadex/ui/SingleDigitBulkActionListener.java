package com.gartadex.ui;

import android.view.View;

public final class SingleDigitBulkActionListener implements View.OnClickListener {
    public final SingleDigitBulkActivity activity;
    public final int actionId;

    public SingleDigitBulkActionListener(SingleDigitBulkActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View v) {
        switch (actionId) {
            case 0: SingleDigitBulkActivity.onOpenSessionClick(activity, v); break;
            default: SingleDigitBulkActivity.onCloseSessionClick(activity, v); break;
        }
    }
}
