package com.gartadex.ui;

import android.view.KeyEvent;
import android.view.View;

// Runs a deferred task; the callback is an activity or a view depending on actionId.
public final class CallbackRunnable implements Runnable {
    public final int actionId;
    public final KeyEvent.Callback callback;

    /**
     * callback is typed KeyEvent.Callback so both activities and views fit. The cast in run() must
     * match actionId.
     */
    public CallbackRunnable(KeyEvent.Callback callback, int actionId) {
        this.actionId = actionId;
        this.callback = callback;
    }

    @Override public void run() {
        switch (actionId) {
            case 0: ChangePasswordActivity$changePassword$1$1.runDeferred((ChangePasswordActivity) callback); break;
            case 1: AddFundsActivity.runDeferred((AddFundsActivity) callback); break;
            case 2: BasePageActivity.runDeferred((BasePageActivity) callback); break;
            // Only this case expects a View rather than an activity.
            case 3: BasePageActivity.runDeferredOnView((View) callback); break;
            case 4: GamePlayActivity.runDeferred((GamePlayActivity) callback); break;
            case 5: HomeActivity.runDeferred((HomeActivity) callback); break;
            // Every id above 5, or below 0, runs the splash task.
            default: SplashActivity$startAnimations$1$1.runDeferred((SplashActivity) callback); break;
        }
    }
}
