// Stand-in for the Usercentrics consent SDK (not served): banner options; the stand-in's banner has none.
package com.usercentrics.sdk;

public class BannerSettings {
}
