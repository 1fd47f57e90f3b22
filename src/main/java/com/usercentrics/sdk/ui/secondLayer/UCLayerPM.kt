/*
 * Groups header and footer settings, layer content and a landscape flag into one value with
 * read-only properties.
 */
package com.usercentrics.sdk.ui.secondLayer

import com.usercentrics.sdk.models.settings.PredefinedUIFooterSettings
import com.usercentrics.sdk.models.settings.PredefinedUIHeaderSettings

internal class UCLayerPM(
    val header: PredefinedUIHeaderSettings,
    val footer: PredefinedUIFooterSettings,
    val content: UCLayerContentPM,
    val landscapeMode: Boolean
)
