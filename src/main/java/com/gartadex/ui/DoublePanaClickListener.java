package com.gartadex.ui;

import android.view.View;

public final class DoublePanaClickListener implements View.OnClickListener {
    public final DoublePanaBulkActivity activity;
    public final int viewId;

    public DoublePanaClickListener(DoublePanaBulkActivity activity, int viewId) {
        this.activity = activity;
        this.viewId = viewId;
    }

    /**
     * viewId 0 changes the game. Any other value calls onClearFocusClick instead of being ignored.
     */
    @Override public void onClick(View v) {
        if (viewId == 0) DoublePanaBulkActivity.onChangeGameClick(activity, v);
        else DoublePanaBulkActivity.onClearFocusClick(activity, v);
    }
}
