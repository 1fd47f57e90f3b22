package de.pelrivo.usercentrics;

import com.usercentrics.sdk.UsercentricsServiceConsent;
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;

import java.util.List;

/**
 * Receives consent results from UserCentricsManager. Only the service-consent method must be
 * implemented; vendor lists are ignored unless overridden.
 */
public interface UserCentricsCallback {

  /**
   * Callback containing the user's installed or non-installed consents
   * @param userServiceConsents
   */
  void onUsercentricsServiceConsents(List<UsercentricsServiceConsent> userServiceConsents);

  /**
   * Callback containing the TCF's consent vendor
   * @param vendorsList
   */
  default void onTCFVendorList(List<TCFVendor> vendorsList) {
  }
}
