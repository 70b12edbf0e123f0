package app.compat;

import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.events.EventChannel;
import app.intents.IntentCompleter;
import app.result.CallbackResult;
import app.result.ResultCallback;
import app.tasks.CompletionListener;
import app.tasks.PendingTask;

import com.gartadex.ui.AddFundsActivity;
import com.gartadex.ui.HomeActivity;

/**
 * Each callback casts target to its own type, so an adapter may only be invoked through the
 * interface that matches what it wraps; otherwise a ClassCastException follows.
 */
public final class CallbackAdapter implements CompletionListener, ResultCallback, SwipeRefreshLayout.f_2, SwipeRefreshLayout.e_2, EventChannel.Listener {
    public final Object target;

    public CallbackAdapter(Object target, int callbackType) {
        this.target = target;
    }

    @Override
    public final void onAddFundsResult(Object result) {
        AddFundsActivity.onUpiResult((AddFundsActivity) target, (CallbackResult) result);
    }

    @Override
    public final void d() {
        HomeActivity.refreshHomeData((HomeActivity) target);
    }

    @Override
    public final void onRequestComplete(PendingTask task) {
        IntentCompleter.complete((Intent) target);
    }
}
