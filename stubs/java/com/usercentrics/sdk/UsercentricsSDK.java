// Stand-in for the Usercentrics consent SDK (not served): keeps the user's choice on the device.
package com.usercentrics.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.usercentrics.sdk.services.tcf.interfaces.TCFData;
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsercentricsSDK {
    /** The services and TCF vendors the stand-in's settings define: {template id, data processor}. */
    static final String[][] SERVICES = {{"firebase-analytics", "Firebase Analytics"}, {"matomo", "Matomo"}};
    static final int[] VENDOR_IDS = {755, 1126};
    private static final String CHOICE = "choice";
    private static final String CONTROLLER_ID = "controllerId";

    private final SharedPreferences preferences;
    private final UsercentricsOptions options;

    UsercentricsSDK(Context context, UsercentricsOptions options) {
        this.options = options;
        preferences = context.getSharedPreferences("usercentrics_" + options.getSettingsId(), Context.MODE_PRIVATE);
        if (!preferences.contains(CONTROLLER_ID)) {
            preferences.edit().putString(CONTROLLER_ID, UUID.randomUUID().toString()).apply();
        }
    }

    boolean hasChoice() {
        return preferences.contains(CHOICE);
    }

    private boolean accepted() {
        return preferences.getBoolean(CHOICE, false);
    }

    void saveChoice(boolean accepted) {
        preferences.edit().putBoolean(CHOICE, accepted).apply();
    }

    public String getControllerId() {
        return preferences.getString(CONTROLLER_ID, null);
    }

    public List<UsercentricsServiceConsent> getConsents() {
        List<UsercentricsServiceConsent> consents = new ArrayList<>();
        for (String[] service : SERVICES) {
            consents.add(new UsercentricsServiceConsent(service[0], service[1], accepted()));
        }
        return consents;
    }

    public void getTCFData(Function1<TCFData, Unit> callback) {
        List<TCFVendor> vendors = new ArrayList<>();
        for (int id : VENDOR_IDS) {
            vendors.add(new TCFVendor(id, accepted()));
        }
        callback.invoke(new TCFData(vendors));
    }

    /** The session data an embedded page's consent script takes over: controller id, settings id and consents. */
    public String getUserSessionData() {
        try {
            JSONArray services = new JSONArray();
            for (UsercentricsServiceConsent consent : getConsents()) {
                services.put(new JSONObject().put("templateId", consent.getTemplateId()).put("status", consent.getStatus()));
            }
            return new JSONObject().put("controllerId", getControllerId()).put("settingsId", options.getSettingsId())
                    .put("consents", services).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
