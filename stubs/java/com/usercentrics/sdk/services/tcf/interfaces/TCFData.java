// Stand-in for the Usercentrics consent SDK (not served): the TCF data, its vendors.
package com.usercentrics.sdk.services.tcf.interfaces;

import java.util.List;

public class TCFData {
    private final List<TCFVendor> vendors;

    public TCFData(List<TCFVendor> vendors) {
        this.vendors = vendors;
    }

    public List<TCFVendor> getVendors() {
        return vendors;
    }
}
