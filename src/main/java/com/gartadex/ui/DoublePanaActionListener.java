package com.gartadex.ui;

import android.view.View;

public final class DoublePanaActionListener implements View.OnClickListener {
    public final DoublePanaBulkActivity activity;
    public final int actionId;

    public DoublePanaActionListener(DoublePanaBulkActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    /**
     * actionId 0 submits. Any other value calls onResetClick, so a wrong id never does nothing.
     */
    @Override public void onClick(View v) {
        if (actionId == 0) DoublePanaBulkActivity.onSubmitClick(activity, v);
        else DoublePanaBulkActivity.onResetClick(activity, v);
    }
}
