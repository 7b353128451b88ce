/*
 * Sends an app id as a form post to the server, adding this device's id when a single device is
 * meant, and reads a JSON answer with "success" and "appId". A successful register stores the
 * returned id in AppIdentity, so getAppId yields it from then on; a successful unregister clears
 * it again. When post gets no body or the body is not JSON, it returns null.
 */
package com.obnomex.p4p;

import com.obnomex.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers this device to an app id on the server and back. Calls block; a null answer means the
 * server was not reached.
 */
public final class AppIdRegistration {

    public static final class Result {
        public final boolean success;
        public final String appId;

        Result(boolean success, String appId) {
            this.success = success;
            this.appId = appId;
        }
    }

    private AppIdRegistration() {
    }

    static Result register(String appId) {
        JSONObject answer = post("appid/register", appId, true);
        if (answer == null) {
            return null;
        }
        boolean success = answer.optBoolean("success");
        // When the answer has no "appId", the requested id is kept, so a successful register still
        // stores an id.
        String registered = answer.optString("appId", appId);
        if (success) {
            AppIdentity.getInstance().setRegisteredId(registered);
        }
        return new Result(success, registered);
    }

    /**
     * Back to the device's own id after success.
     */
    static boolean unregister(String appId, boolean allDevices) {
        // Unregistering all devices sends no device field; a single unregister names this device.
        JSONObject answer = post(allDevices ? "appid/unregister-all" : "appid/unregister", appId, !allDevices);
        boolean success = answer != null && answer.optBoolean("success");
        if (success) {
            AppIdentity.getInstance().setRegisteredId(null);
        }
        return success;
    }

    private static JSONObject post(String path, String appId, boolean withDevice) {
        Map<String, String> form = new HashMap<String, String>();
        form.put("appId", appId);
        if (withDevice) {
            form.put("device", AppIdentity.getInstance().getDeviceId());
        }
        String body = HttpUtil.post(App.get().getServerUrl() + path, form);
        try {
            return body == null ? null : new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }
}
