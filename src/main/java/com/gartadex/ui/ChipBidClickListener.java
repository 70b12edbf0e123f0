package com.gartadex.ui;

import android.app.Dialog;
import android.view.View;

// Dispatches dialog, chip and bid item clicks; actionId picks the handler.
public final class ChipBidClickListener implements View.OnClickListener {

    public final int actionId;
    public final Object payload;
    public final Object context;

    /**
     * Argument order is (context, actionId, payload). Each case casts these two differently, so
     * their types must match the chosen id.
     */
    public ChipBidClickListener(Object context, int actionId, Object payload) {
        this.actionId = actionId;
        this.context  = context;
        this.payload  = payload;
    }
    /** Constructor for JodiBulkActivity adapter: (adapter, bidValue) */
    public ChipBidClickListener(JodiBulkActivity.JodiChipAdapter adapter, String bidValue) {
        this.actionId = 3;
        this.payload  = adapter;
        this.context  = bidValue;
    }

    @Override
    public void onClick(View view) {
        switch (actionId) {
            case 0: {
                GetSupportBottomSheet$show$1$2.onChatClick((String) context, (e.h_2) payload, view);
                break;
            }
            case 1: {
                HomeActivity.onDialogButtonClick((Dialog) context, (HomeActivity) payload, view);
                break;
            }
            case 2: {
                JodiActivity.JodiBidsAdapter.JodiBidViewHolder.onBidClick((JodiActivity.JodiBidsAdapter) context, (JodiBid) payload, view);
                break;
            }
            case 3: {
                JodiBulkActivity.JodiChipAdapter.ChipViewHolder.onChipClick((JodiBulkActivity.JodiChipAdapter) payload, (String) context, view);
                break;
            }
            case 4: {
                LoginActivity.onDialogButtonClick((Dialog) context, (LoginActivity) payload, view);
                break;
            }
            case 5: {
                SPDPTPActivity.PanaChipAdapter.ChipViewHolder.onChipClick((SPDPTPActivity.PanaChipAdapter) context, (PanaWithType) payload, view);
                break;
            }
            case 6: {
                SingleDigitActivity.BidsAdapter.BidViewHolder.onBidClick((SingleDigitActivity.BidsAdapter) context, (Bid) payload, view);
                break;
            }
            // Ids 7 and up, or negatives, reach the bulk bids adapter, so context and payload must
            // then fit its casts.
            default: {
                SingleDigitBulkActivity.BidsAdapter.BidViewHolder.onBidClick((SingleDigitBulkActivity.BidsAdapter) context, (Bid) payload, view);
                break;
            }
        }
    }
}
