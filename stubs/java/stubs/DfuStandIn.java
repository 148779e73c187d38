package stubs;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilia.sdk.util.DfuService;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the DFU transfer (see README.md): no firmware can be flashed into a device here.
 * For a DfuService started with a device's address, it sends the broadcasts that DfuBaseService
 * sends while it works: connecting, starting, progress 0 to 100, validating, disconnecting and
 * completed, a tenth of a second apart; or, for a failing transfer, an error after 40 %.
 */
public final class DfuStandIn {
    private final Context context;
    private final String address;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DfuStandIn(Context context, String address) {
        this.context = context;
        this.address = address;
    }

    /** The intent that started DfuService for this address, or null. */
    public Intent started() {
        for (Intent intent : shadowOf((android.app.Application) context.getApplicationContext()).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(DfuService.class.getName())
                    && address.equals(intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))) {
                return intent;
            }
        }
        return null;
    }

    public void transfer(boolean fails) {
        List<Intent> steps = new ArrayList<>();
        steps.add(progress(DfuBaseService.PROGRESS_CONNECTING));
        steps.add(progress(DfuBaseService.PROGRESS_STARTING));
        for (int percent = 0; percent <= (fails ? 40 : 100); percent += 20) {
            steps.add(progress(percent));
        }
        if (fails) {
            Intent error = broadcast(DfuBaseService.BROADCAST_ERROR);
            error.putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED);
            error.putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER);
            steps.add(error);
        } else {
            steps.add(progress(DfuBaseService.PROGRESS_VALIDATING));
            steps.add(progress(DfuBaseService.PROGRESS_DISCONNECTING));
            steps.add(progress(DfuBaseService.PROGRESS_COMPLETED));
        }
        for (int i = 0; i < steps.size(); i++) {
            Intent step = steps.get(i);
            handler.postDelayed(() -> LocalBroadcastManager.getInstance(context).sendBroadcast(step), 100L * (i + 1));
        }
    }

    private Intent progress(int progress) {
        Intent intent = broadcast(DfuBaseService.BROADCAST_PROGRESS);
        intent.putExtra(DfuBaseService.EXTRA_DATA, progress);
        return intent;
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address);
        return intent;
    }
}
