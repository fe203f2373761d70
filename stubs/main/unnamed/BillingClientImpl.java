package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Stand-in for the Play Billing 1.x client implementation (no billing service is rebuilt). It
 * connects, reports no purchases and no sku details, and every purchase flow ends unpaid: the
 * user cancelled (response 1). Answers arrive on the main thread, as the real client's do.
 */
public final class BillingClientImpl extends BillingClient {
    static final int OK = 0;
    static final int USER_CANCELED = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;

    public BillingClientImpl(Context context, PurchasesUpdatedListener listener) {
        this.purchasesListener = listener;
    }

    @Override
    public void a(final BillingStateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(OK);
            }
        });
    }

    @Override
    public Purchase.PurchasesResult b(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<Purchase>(), OK);
    }

    @Override
    public int a(String feature) {
        // Every feature answers 0 here, where Play Billing gives FEATURE_NOT_SUPPORTED for a
        // feature the device lacks.
        return OK;
    }

    @Override
    public int a(Activity activity, BillingFlowParams params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.onPurchasesUpdated(USER_CANCELED, null);
            }
        });
        return OK;
    }

    @Override
    public void a(String skuType, PurchaseQueryListener listener) {
        // The listener type declares no answer method; there is no purchase history to report.
    }

    @Override
    public void a(SkuDetailsRequest request, final SkuDetailsListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(OK, new ArrayList<SkuDetails>());
            }
        });
    }
}
