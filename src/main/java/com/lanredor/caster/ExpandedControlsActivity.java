/*
 * Expanded Cast controller screen that notifies the optional CastConfig.controlsCallback once it
 * is created, and adds a media route button to its options menu.
 */
package com.lanredor.caster;

import android.os.Bundle;
import android.view.Menu;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

public class ExpandedControlsActivity extends ExpandedControllerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // Runs after super.onCreate, so the controller UI already exists when the listener hears
        // of it; with no callback set, nothing happens.
        notifyCastListener();
    } 

    private void notifyCastListener() {
        ControlsCallback castListener = CastConfig.controlsCallback;

        if (castListener != null) {
            castListener.onControlsCreated();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(Menus.expandedControls, menu);
        // The item with ItemIds.mediaRouteItem must be present in the menu inflated just above.
        CastButtonFactory.setUpMediaRouteButton(this, menu, ItemIds.mediaRouteItem);
        return true;
    }
}
