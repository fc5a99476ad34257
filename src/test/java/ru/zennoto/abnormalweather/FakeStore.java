package ru.zennoto.abnormalweather;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The store app's billing service as the billing client binds it: answers unpaid unless the test
 * itself sets paid, and records each purchase asked of it.
 */
class FakeStore {
    /**
     * Read on every purchase query, not at construction.
     */
    boolean paid;
    final List<String> purchasesAsked = new ArrayList<>();

    FakeStore() {
        // Each billing client loads the purchases in an AsyncTask; run them in turn, so that two
        // clients (settings and camera) can't clear the shared purchase cache under each other.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The local interface is attached so that the billing client gets the proxy itself when it
        // binds.
        Binder binder = new Binder();
        binder.attachInterface((IInAppBillingService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IInAppBillingService.class}, (proxy, method, args) -> {
                    Bundle answer = new Bundle();
                    switch (method.getName()) {
                        case "getPurchases":
                            ArrayList<String> owned = new ArrayList<>(paid
                                    ? Arrays.asList("{\"productId\":\"pro_version\",\"purchaseToken\":\"t\",\"purchaseTime\":0}") : new ArrayList<>());
                            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
                            // One signature per purchase, each of them null, so both lists have
                            // the same length.
                            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList(new String[owned.size()])));
                            return answer;
                        case "getBuyIntent":
                            // The third argument of getBuyIntent is the product id.
                            purchasesAsked.add((String) args[2]);
                            answer.putInt("RESPONSE_CODE", 1); // the user leaves the store's dialog
                            return answer;
                        // Lets the proxy hand back the binder it is attached to.
                        case "asBinder":
                            return binder;
                        default:
                            // Zero for int methods, since a proxy cannot return null for a
                            // primitive; null for the rest.
                            return method.getReturnType() == int.class ? 0 : null;
                    }
                }), IInAppBillingService.class.getName());
        // Matched by action and package, the way the billing client builds its bind intent.
        shadowOf(AppTestBase.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), binder);
    }
}
