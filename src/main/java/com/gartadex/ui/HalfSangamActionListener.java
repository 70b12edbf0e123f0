package com.gartadex.ui;

import android.view.View;

public final class HalfSangamActionListener implements View.OnClickListener {
    public final HalfSangamActivity activity;
    public final int actionId;

    public HalfSangamActionListener(HalfSangamActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View v) {
        switch (actionId) {
            case 0: HalfSangamActivity.onRepeatClick(activity, v); break;
            default: HalfSangamActivity.onChangeGameClick(activity, v); break;
        }
    }
}
