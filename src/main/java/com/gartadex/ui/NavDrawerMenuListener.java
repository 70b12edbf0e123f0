package com.gartadex.ui;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public final class NavDrawerMenuListener implements View.OnClickListener {
    public final q5.l_2 handler;
    public final DrawerLayout drawer;
    public final int actionId;

    public NavDrawerMenuListener(q5.l_2 handler, DrawerLayout drawer, int actionId) {
        this.handler = handler;
        this.drawer = drawer;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View v) {
        switch (actionId) {
            case 0: NavDrawerSetup.onGameRatesClick(handler, drawer, v); break;
            case 1: NavDrawerSetup.onHowToPlayClick(handler, drawer, v); break;
            case 2: NavDrawerSetup.onTermsClick(handler, drawer, v); break;
            default: NavDrawerSetup.onRateUsClick(handler, drawer, v); break;
        }
    }
}
