/*
 * Holds the title, descriptions, logo placement, language and links shown in a predefined consent
 * UI header, and exposes the nested link rows as one flat list.
 */
package com.usercentrics.sdk.models.settings

import com.usercentrics.sdk.v2.settings.data.FirstLayerLogoPosition

class PredefinedUIHeaderSettings(
    val title: String,
    val shortDescription: String?,
    val contentDescription: String,
    @Deprecated("To remove when iOS do not use anymore (First Layer will handle the layout in a smarter way to take advantage of vertical space)")
    val links: List<List<PredefinedUILink>>,
    val logoPosition: FirstLayerLogoPosition,
    val logoURL: String?,
    val language: PredefinedUILanguageSettings?,
    val firstLayerCloseLink: String?
) {
    /**
     * Joins the link rows in their order, so [[a, b], [c]] gives [a, b, c]; empty rows add
     * nothing.
     */
    val legalLinks: List<PredefinedUILink>
        get() = links.flatten()
}
