/*
 * Wraps the Usercentrics consent SDK behind one shared instance that passes consent results to a
 * single registered UserCentricsCallback. Call initUserCentrics first with the application
 * context, and use init to supply the callback. showUsercentricsFirstLayer asks the SDK whether
 * consent must be collected. It then either shows the first-layer sheet or reports the stored
 * consents at once. The first-layer path, the sheet's response and the second layer all report
 * service consents and then request TCF data, whose vendors reach onTCFVendorList later. A
 * vendor-consent map can also be stored as JSON in a local document store and read back under one
 * fixed document ID.
 */
package de.pelrivo.usercentrics;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.usercentrics.sdk.Usercentrics;
import com.usercentrics.sdk.UsercentricsBanner;
import com.usercentrics.sdk.UsercentricsLayout;
import com.usercentrics.sdk.UsercentricsOptions;
import com.usercentrics.sdk.UsercentricsServiceConsent;
import com.usercentrics.sdk.services.tcf.interfaces.TCFData;

import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.apache.commons.lang.StringUtils;

public class UserCentricsManager {

  private static final String TAG = "UserCentrix";
  /**
   * Only one callback is held, and calling init again replaces it; every result is dropped while
   * it is null.
   */
  private UserCentricsCallback mUserCentricsCallback;
  /**
   * Created when the class loads. After clean sets it to null, getInstance returns null for the
   * rest of the process.
   */
  private static UserCentricsManager mInstance = new UserCentricsManager();

  /**
   * Document ID under which saveUserConsentForVendors writes the vendor consent map and
   * getUserConsentForVendors reads it back.
   */
  private static final String USER_CENTRICS_USER_CONSENT_DOC_ID = "usercentrics.user.vendors.consent";
  private static final String USER_CENTRICS_USER_CONTROLLER_ID = "usercentrics.user.controllerId";
  private static final String USER_CENTRICS_USER_CONTROLLER_DOC_ID = "usercentrics.user.controller.docId";

  public static UserCentricsManager getInstance() {
    return mInstance;
  }

  public void init(UserCentricsCallback callback) {
    mUserCentricsCallback = callback;
  }

  public void clean() {
    mUserCentricsCallback = null;
    mInstance = null;
  }


  /**
   * UserCentrics Init on App-Start
   *
   * @param applicationContext
   */
  public void initUserCentrics(Context applicationContext) {
    Log.d(TAG, "initUserCentrics");
    // The settings ID comes from a string resource; an empty value stops startup with an exception
    // before the SDK is initialized.
    String usercentricsSettingsId = applicationContext.getString(R.string.usercentrics_settings_id);
    if (StringUtils.isEmpty(usercentricsSettingsId)) {
      Log.e(TAG, "UserCentrics Settings Id can't be EMPTY");
      throw new UnsupportedOperationException("UserCentrics Settings Id cannot be null or empty");
    }

    Usercentrics.initialize(applicationContext, new UsercentricsOptions(usercentricsSettingsId));
  }

  public void getServiceConsents() {
    // Reads consents synchronously from the SDK instance, so initUserCentrics must have run first;
    // the list is copied into a new ArrayList before it is passed on.
    final List<UsercentricsServiceConsent> userServiceConsents = Usercentrics.getInstance().getConsents();
    if (mUserCentricsCallback != null) {
      mUserCentricsCallback.onUsercentricsServiceConsents(new ArrayList<>(userServiceConsents));
    }
  }

  public void getTCFVendorConsents() {
    // Returns at once; the vendor list arrives later through tcfDataRequest.
    Usercentrics.getInstance().getTCFData(this::tcfDataRequest);
  }

  /**
   * Returns Unit because the SDK takes a Kotlin function; the vendors are copied into an ArrayList
   * so the callback gets a plain Java list.
   */
  private Unit tcfDataRequest(TCFData data) {
    if (mUserCentricsCallback != null) {
      mUserCentricsCallback.onTCFVendorList(new ArrayList<>(data.getVendors()));
    }

    return Unit.INSTANCE;
  }

  /**
   * Shows UserCentrics Banner
   *
   * @param context - the hosting activity context
   */
  public void showUsercentricsFirstLayer(ViewGroup rootView, Context context) {
    Log.d(TAG, "showUsercentricsFirstLayer");
    // Waits for SDK initialization to finish. The first lambda receives the readiness status, and
    // the error lambda only logs.
    Usercentrics.isReady(status -> {
          Log.d(TAG, "showUsercentricsFirstLayer - isReady => ShouldCollectConsent :: " + status.getShouldCollectConsent());

          // When consent must be collected, the sheet is shown and results come through its own
          // callback; otherwise the stored consents are reported here without any UI.
          if (status.getShouldCollectConsent()) {
            showBanner(rootView.getContext());
          } else {
            // User consent is unchanged, may present it here to the user.
            if (mUserCentricsCallback != null) {
              mUserCentricsCallback.onUsercentricsServiceConsents(new ArrayList<>(status.getConsents()));
              // Reached only when a callback is registered, so in this branch TCF vendors follow
              // the service consents to the same listener.
              getTCFVendorConsents();
            }
          }

          return Unit.INSTANCE;
        },
        error -> {
          Log.e(TAG, "UserCentrics Error :: " + error.getMessage());
          Log.e(TAG, "UserCentrics Cause :: " + error.getCause());
          error.printStackTrace();
          return Unit.INSTANCE;
        });
  }

  private void showBanner(Context activityContext) {
    Log.d(TAG, "showBanner");
    // The banner is built from the context of the view hierarchy, and the first layer uses the
    // sheet layout.
    UsercentricsBanner banner = new UsercentricsBanner(activityContext, null);
    banner.showFirstLayer(UsercentricsLayout.Sheet.INSTANCE, null, usercentricsConsentUserResponse -> {
      // User consent after action has occurred.
      Log.d(TAG, "usercentricsConsentUserResponse - ControllerId :: " + usercentricsConsentUserResponse.getControllerId());
      if (mUserCentricsCallback != null) {
        mUserCentricsCallback.onUsercentricsServiceConsents(new ArrayList<>(usercentricsConsentUserResponse.getConsents()));
        getTCFVendorConsents();
      }
      return Unit.INSTANCE;
    });
  }

  /**
   * Shows a Usercentrics Second Layer Banner
   */
  public void showUsercentricsSecondLayer(ViewGroup rootView, Context activityContext) {
    Log.d(TAG, "showUsercentricsSecondLayer");
    UsercentricsBanner banner = new UsercentricsBanner(rootView.getContext(), null);
    // The response is handled as in the first layer: service consents first, then a TCF vendor
    // request.
    banner.showSecondLayer(true, response -> {
      // User consent after action has occurred.
      if (mUserCentricsCallback != null) {
        mUserCentricsCallback.onUsercentricsServiceConsents(new ArrayList<>(response.getConsents()));
        getTCFVendorConsents();
      }
      return Unit.INSTANCE;
    });
  }

  /**
   * Returns the user session data
   *
   * @return the user session data
   */
  public String getUserSessionData() {
    return Usercentrics.getInstance().getUserSessionData();
  }

  /**
   * Saves the user's vendor consent
   *
   * @param applicationContext
   * @param vendorsConsentList
   */
  public void saveUserConsentForVendors(Context applicationContext, Map<String, Object> vendorsConsentList) {
    // A new LocalDocumentStore is opened on each save, over the Cloudant store directory and the
    // shared local store name; the map is converted to JSON before insertion.
    File storeDirDocsFile = Utils.getCloudantStoreFile(applicationContext);
    LocalDocumentStore documentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, storeDirDocsFile);
    documentStore.insertData(JSONUtils.mapToJSON(vendorsConsentList), USER_CENTRICS_USER_CONSENT_DOC_ID);
  }

  /**
   * Returns the user's vendor consent list
   *
   * @param documentStore
   * @return the user's vendor consent list
   */
  public Map<String, Object> getUserConsentForVendors(LocalDocumentStore documentStore) {
    // The caller supplies the store, which must be the same one the save wrote to for the document
    // to be found.
    return documentStore.getDoc(USER_CENTRICS_USER_CONSENT_DOC_ID);
  }

}
