/*
 * Fixed description of one first-layer button: its label, styling, font and the action it
 * triggers.
 */
package com.usercentrics.sdk.ui.firstLayer

import android.graphics.Typeface

internal data class UCFirstLayerButton(
    val label: String,
    val backgroundColor: Int?,
    val cornerRadius: Int,
    val textColor: Int?,
    val textSizeInSp: Float,
    val isAllCaps: Boolean,
    val type: UCFirstLayerButtonType,
    val font: Typeface
)
