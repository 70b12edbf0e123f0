package com.gartadex.ui;

import android.view.View;

public final class BankDetailsClickListener implements View.OnClickListener {
    public final BankDetailsActivity activity;
    public final int actionId;

    public BankDetailsClickListener(BankDetailsActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    /**
     * actionId 0 saves. Any other value calls the edit handler rather than being ignored.
     */
    @Override public void onClick(View v) {
        if (actionId == 0) BankDetailsActivity.onSaveClick(activity, v);
        else BankDetailsActivity.onEditClick(activity, v);
    }
}
