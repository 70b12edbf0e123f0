package com.gartadex.ui;

import android.view.View;
import android.widget.EditText;

// Dispatches to one of several item click handlers; actionId picks the handler.
public final class MultiTargetClickListener implements View.OnClickListener {

    public final int actionId;
    public final Object target;
    public final Object argument;

    /**
     * The arguments are stored unchecked. The types each case casts them to must match actionId,
     * or onClick throws ClassCastException.
     */
    public MultiTargetClickListener(Object target, int actionId, Object argument) {
        this.actionId = actionId;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void onClick(View view) {
        switch (actionId) {
            case 0:
                LanguageSelectActivity.LangAdapter.onLanguageClick((LanguageSelectActivity.LangAdapter) target, (String) argument, view);
                break;
            case 1:
                // Here the roles flip: target is the EditText and argument is the activity.
                AddFundsActivity.onQuickAmountClick((EditText) target, (AddFundsActivity) argument, view);
                break;
            case 2:
                DoublePanaBulkActivity.PanaChipAdapter.ChipViewHolder.onChipClick((DoublePanaBulkActivity.PanaChipAdapter) target, (String) argument, view);
                break;
            case 3:
                PannaActivity.PanaSuggestionAdapter.SuggestionViewHolder.onSuggestionClick((PannaActivity.PanaSuggestionAdapter) target, (String) argument, view);
                break;
            default:
                // Any id other than 0 to 3 lands here, so argument must then be a String.
                SinglePanaBulkActivity.PanaChipAdapter.ChipViewHolder.onChipClick((SinglePanaBulkActivity.PanaChipAdapter) target, (String) argument, view);
                break;
        }
    }
}
