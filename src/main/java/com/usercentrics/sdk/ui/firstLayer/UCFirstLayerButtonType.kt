/*
 * Maps the two SDK button type enums onto one shared set of first-layer button types, so the UI
 * can treat buttons from either source the same way.
 */
package com.usercentrics.sdk.ui.firstLayer

import com.usercentrics.sdk.ButtonType
import com.usercentrics.sdk.models.settings.PredefinedUIButtonType

enum class UCFirstLayerButtonType {
    ACCEPT_ALL,
    DENY_ALL,
    SAVE,
    MORE,
    OK;

    companion object {
        /**
         * SAVE_SETTINGS becomes SAVE and MANAGE_SETTINGS becomes MORE; the other values keep their
         * names.
         */
        fun from(type: PredefinedUIButtonType): UCFirstLayerButtonType {
            return when (type) {
                PredefinedUIButtonType.ACCEPT_ALL -> ACCEPT_ALL
                PredefinedUIButtonType.DENY_ALL -> DENY_ALL
                PredefinedUIButtonType.SAVE_SETTINGS -> SAVE
                PredefinedUIButtonType.MANAGE_SETTINGS -> MORE
                PredefinedUIButtonType.OK -> OK
            }
        }

        /**
         * This exhaustive match has no OK branch, so OK can only come from the other overload.
         */
        fun from(type: ButtonType): UCFirstLayerButtonType {
            return when (type) {
                ButtonType.ACCEPT_ALL -> ACCEPT_ALL
                ButtonType.DENY_ALL -> DENY_ALL
                ButtonType.MORE -> MORE
                ButtonType.SAVE -> SAVE
            }
        }
    }
}
