/*
 * Optional settings that decide how the second layer opens.
 */
package com.usercentrics.sdk.ui.banner

internal data class SecondLayerArguments(
    val ccpaToggleValue: Boolean? = null,
    val initialTabIndex: Int? = null,
    val showCloseButton: Boolean = false
)
