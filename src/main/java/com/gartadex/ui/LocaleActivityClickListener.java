package com.gartadex.ui;

import android.view.View;

// Shared back-button listener; actionId selects the concrete activity.
public final class LocaleActivityClickListener implements View.OnClickListener {
    public final BaseLocaleActivity activity;
    public final int actionId;

    /**
     * activity must be the subclass that matches actionId. A mismatch throws ClassCastException on
     * click, not at construction.
     */
    public LocaleActivityClickListener(BaseLocaleActivity activity, int actionId) {
        this.activity = activity;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View v) {
        // Callers pass bare numbers, so renumbering any case breaks every call site that uses it.
        switch (actionId) {
            case  0: ChartActivity.onBackClick((ChartActivity) activity, v); break;
            case  1: FullSangamActivity.onBackClick((FullSangamActivity) activity, v); break;
            case  2: JodiActivity.onBackClick((JodiActivity) activity, v); break;
            case  3: JodiBulkActivity.onBackClick((JodiBulkActivity) activity, v); break;
            case  4: LanguageSelectActivity.onBackClick((LanguageSelectActivity) activity, v); break;
            case  5: MainGaliDisawarActivity.onBackClick((MainGaliDisawarActivity) activity, v); break;
            case  6: MotorActivity.onBackClick((MotorActivity) activity, v); break;
            case  7: PannaActivity.onBackClick((PannaActivity) activity, v); break;
            case  8: PassbookActivity.onBackClick((PassbookActivity) activity, v); break;
            case  9: ProfileActivity.onBackClick((ProfileActivity) activity, v); break;
            case 10: SignupActivity.onBackClick((SignupActivity) activity, v); break;
            case 11: StarlineActivity.onBackClick((StarlineActivity) activity, v); break;
            case 12: WalletActivity.onBackClick((WalletActivity) activity, v); break;
            case 13: WinningActivity.onBackClick((WinningActivity) activity, v); break;
            // Any other id, 14 or otherwise, falls through to withdraw funds.
            default: WithdrawFundsActivity.onBackClick((WithdrawFundsActivity) activity, v); break;
        }
    }
}
