/*
 * A view built on com.obleno.sdk.a whose constructor runs a(), which goes to the superclass
 * version except in the layout editor preview. It reports a companion resource URL, preferring
 * field c and falling back to b, returns the a_4 field as its listener, and reads the object held
 * in d through a weak reference.
 */
package com.obleno.sdk.companionView;

import android.content.Context;
import android.util.AttributeSet;

import com.obleno.sdk.g.b;

import java.lang.ref.WeakReference;

public class OblenoCompanionView extends com.obleno.sdk.a {
    
    private String c;
    private String b;
    private com.obleno.sdk.companionView.a a_4;

    /**
     * Held weakly so the view does not keep the referenced object alive; getAdData returns null
     * when d is unset or its target has been collected.
     */
    private WeakReference<b> d;
    
    static final class a {
        
        public static final int a = 0x01;

        protected a() {
            
        }
        
    }
    
    public OblenoCompanionView(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0.
        this(context, attrs, 0);
    }
    
    public OblenoCompanionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        getClass().getSimpleName();
        defStyle |= a.a;
        
        // Dispatches to the override below, so this setup step is skipped when the view is
        // rendered in edit mode.
        a();
    }

    private b getAdData() {

        if (d != null) {
            return d.get();
        }

        return null;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
    
    @Override
    public void a() {
        
        // isInEditMode is true in the layout editor preview; returning early there keeps the
        // superclass a() from running.
        if (isInEditMode())
            return;
        
        super.a();
    }
    
    
    public void setCompanionListener(com.obleno.sdk.companionView.a companionListener) {

    }
    
    public String getCompanionResourceURL() {

        // c takes precedence; b is returned only when c is null, so the result is null if both are
        // unset.
        if (c != null)
            return c;

        return b;
    }
    
    public void setPreprocessingHTMLResource(boolean preprocessingHTMLResource) {
    }
    
    public com.obleno.sdk.companionView.a getCompanionListener() {
        return a_4;
    }
    
    public void setInactive(boolean active) {
    }
}
