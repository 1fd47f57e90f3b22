/*
 * A platform WebView subclass that also keeps, in a private field, the Context it was built with;
 * both constructors pass their arguments straight to the superclass.
 */
package de.pelrivo.webapp.library.web.webview;

import android.content.Context;
import android.util.AttributeSet;

public class WebView extends android.webkit.WebView {

    private Context context;

    public WebView(Context c) {
        super(c);
        context = c;
    }

    public WebView(Context c, AttributeSet a){
        super(c, a);
        this.context = c;
    }

}
