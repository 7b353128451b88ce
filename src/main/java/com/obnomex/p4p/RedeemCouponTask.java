/*
 * Posts the first code with the current app id to the server's coupon endpoint, parses the granted
 * skus and records them with the access manager before the callback sees the result. The calling
 * screen must be a P4PActivity: its progress dialog is shown before the request and hidden after
 * it.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.os.AsyncTask;

import com.obnomex.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Sends a coupon code to the server and keeps the entitlements it grants. An unknown code gives a
 * successful response without entitlements; no answer gives an unsuccessful one.
 */
public class RedeemCouponTask extends AsyncTask<String, Void, PurchaseApi.Response<Vector<PurchaseApi.Entitlement>>> {

    public interface Callback {
        void onCouponRedeemed(PurchaseApi.Response<Vector<PurchaseApi.Entitlement>> response);
    }

    private final Activity activity;
    private final Callback callback;

    public RedeemCouponTask(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        ((P4PActivity) activity).showProgress();
    }

    @Override
    protected PurchaseApi.Response<Vector<PurchaseApi.Entitlement>> doInBackground(String... codes) {
        Map<String, String> form = new HashMap<String, String>();
        // Only the first argument is sent, so execute must be given at least one code.
        form.put("code", codes[0]);
        // This is the registered app id when there is one, otherwise the device's own id.
        form.put("appId", AppIdentity.getInstance().getAppId());
        String body = HttpUtil.post(App.get().getServerUrl() + "coupon", form);
        Vector<PurchaseApi.Entitlement> entitlements = new Vector<PurchaseApi.Entitlement>();
        if (body == null) {
            return new PurchaseApi.Response<Vector<PurchaseApi.Entitlement>>(false, null);
        }
        try {
            JSONObject json = new JSONObject(body);
            // Example: {"success":true,"entitlements":[{"sku":"a"}]} gives one entitlement. A
            // false success or a missing array leaves the list empty, yet the response still
            // counts as successful.
            JSONArray granted = json.optBoolean("success") ? json.optJSONArray("entitlements") : null;
            for (int i = 0; granted != null && i < granted.length(); i++) {
                // An entry without "sku" throws, so the whole answer counts as failed and nothing
                // is recorded, even for entries read before it.
                entitlements.add(new PurchaseApi.Entitlement(granted.getJSONObject(i).getString("sku")));
            }
        } catch (JSONException e) {
            return new PurchaseApi.Response<Vector<PurchaseApi.Entitlement>>(false, null);
        }
        if (!entitlements.isEmpty()) {
            App.get().getAccessManager().addEntitlements(entitlements);
        }
        return new PurchaseApi.Response<Vector<PurchaseApi.Entitlement>>(true, entitlements);
    }

    @Override
    protected void onPostExecute(PurchaseApi.Response<Vector<PurchaseApi.Entitlement>> response) {
        ((P4PActivity) activity).hideProgress();
        callback.onCouponRedeemed(response);
    }
}
