package com.gartadex.ui;

import android.view.View;

// Dispatches support and bid item clicks; actionId picks the handler.
public final class BidItemClickListener implements View.OnClickListener {

    public final int actionId;
    public final Object context;
    public final Object payload;

    /**
     * context and payload are cast per actionId in onClick. A mismatched pair throws
     * ClassCastException only when clicked.
     */
    public BidItemClickListener(Object context, int actionId, Object payload) {
        this.actionId = actionId;
        this.context  = context;
        this.payload  = payload;
    }

    @Override
    public void onClick(View view) {
        switch (actionId) {
            case 0: {
                GetSupportBottomSheet$show$1$2.onCallClick((String) context, (e.h_2) payload, view);
                break;
            }
            case 1: {
                MotorActivity.MotorBidsAdapter.MotorBidViewHolder.onBidClick((MotorActivity.MotorBidsAdapter) context, (MotorBid) payload, view);
                break;
            }
            // Any id other than 0 or 1 treats the pair as a panna adapter and bid.
            default: {
                PannaActivity.PanaBidsAdapter.PanaBidViewHolder.onBidClick((PannaActivity.PanaBidsAdapter) context, (PanaBid) payload, view);
                break;
            }
        }
    }
}
