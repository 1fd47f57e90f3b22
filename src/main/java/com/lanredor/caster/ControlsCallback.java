package com.lanredor.caster;

/**
 * Told when the expanded cast controls are created.
 */
public interface ControlsCallback {
    void onControlsCreated();
}
