package com.gartadex.ui;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public final class NavDrawerSetupListener implements View.OnClickListener {
    public final q5.l_2 handler;
    public final DrawerLayout drawer;
    public final int actionId;

    public NavDrawerSetupListener(q5.l_2 handler, DrawerLayout drawer, int actionId) {
        this.handler = handler;
        this.drawer = drawer;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View v) {
        switch (actionId) {
            case 0: NavDrawerSetup.onHomeClick(handler, drawer, v); break;
            case 1: NavDrawerSetup.onBidHistoryClick(handler, drawer, v); break;
            case 2: NavDrawerSetup.onCreateJodiClick(handler, drawer, v); break;
            default: NavDrawerSetup.onResultHistoryClick(handler, drawer, v); break;
        }
    }
}
