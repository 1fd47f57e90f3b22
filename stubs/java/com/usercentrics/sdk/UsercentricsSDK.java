// Stand-in for the Usercentrics consent SDK (not served): keeps the user's choice on the device.
package com.usercentrics.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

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

    private final Context context;
    private final SharedPreferences preferences;
    private final UsercentricsOptions options;

    UsercentricsSDK(Context context, UsercentricsOptions options) {
        this.options = options;
        this.context = context;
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

    /** Keeps the choice and, as a TCF CMP does, its TC string in the default preferences. */
    void saveChoice(boolean accepted) {
        preferences.edit().putBoolean(CHOICE, accepted).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_TCString", tcString(accepted, System.currentTimeMillis() / 100)).apply();
    }

    /** The core segment of a TCF v2 TC string: all purposes and the settings' vendors consented or not. */
    static String tcString(boolean accepted, long deciseconds) {
        StringBuilder bits = new StringBuilder();
        bits(bits, 2, 6); bits(bits, deciseconds, 36); bits(bits, deciseconds, 36);
        bits(bits, 0, 12);                       // CMP id (none registered)
        bits(bits, 1, 12);                       // CMP version
        bits(bits, 0, 6);                        // consent screen
        bits(bits, 'E' - 'A', 6); bits(bits, 'N' - 'A', 6);
        bits(bits, 1, 12);                       // vendor list version
        bits(bits, 2, 6);                        // TCF policy version
        bits(bits, 1, 1); bits(bits, 0, 1);      // service specific, standard texts
        bits(bits, 0, 12);                       // special features
        for (int purpose = 0; purpose < 24; purpose++) bits(bits, accepted && purpose < 10 ? 1 : 0, 1);
        bits(bits, 0, 24);                       // legitimate interests
        bits(bits, 0, 1);                        // purpose one treatment
        bits(bits, 'A' - 'A', 6); bits(bits, 'A' - 'A', 6);
        int maxVendor = 0;
        for (int id : VENDOR_IDS) maxVendor = Math.max(maxVendor, id);
        bits(bits, maxVendor, 16); bits(bits, 0, 1);
        for (int id = 1; id <= maxVendor; id++) {
            boolean listed = false;
            for (int vendor : VENDOR_IDS) listed |= vendor == id;
            bits(bits, accepted && listed ? 1 : 0, 1);
        }
        bits(bits, 0, 16); bits(bits, 0, 1);     // no legitimate-interest vendors
        bits(bits, 0, 12);                       // no publisher restrictions
        while (bits.length() % 8 != 0) bits.append('0');
        byte[] bytes = new byte[bits.length() / 8];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static StringBuilder bits(StringBuilder bits, long value, int length) {
        for (int i = length - 1; i >= 0; i--) bits.append((value >> i & 1) == 1 ? '1' : '0');
        return bits;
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
