// Compile-time stand-in for the support library's Fragment, which a constructor overload of the served
// multipicker names; the support library itself cannot join the AndroidX build (its resources clash in aapt).
package android.support.v4.app;

public class Fragment {
}
