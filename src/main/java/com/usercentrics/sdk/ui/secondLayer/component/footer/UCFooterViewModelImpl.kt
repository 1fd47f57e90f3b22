/*
 * Serves footer settings to the footer view and forwards button clicks and opt-out switch changes
 * to the second-layer view model. The landscape flag, fixed at construction, picks which button
 * list is returned.
 */
package com.usercentrics.sdk.ui.secondLayer.component.footer

import com.usercentrics.sdk.models.settings.PredefinedUIButtonType
import com.usercentrics.sdk.models.settings.PredefinedUIFooterButton
import com.usercentrics.sdk.models.settings.PredefinedUIFooterEntry
import com.usercentrics.sdk.models.settings.PredefinedUIFooterSettings
import com.usercentrics.sdk.ui.secondLayer.UCSecondLayerViewModel

internal class UCFooterViewModelImpl(
    private val footerSettings: PredefinedUIFooterSettings,
    private val landscapeMode: Boolean,
    private val secondLayerViewModel: UCSecondLayerViewModel
) : UCSecondLayerFooterViewModel {

    override fun getButtons(): List<List<PredefinedUIFooterButton>> = if (landscapeMode) {
        footerSettings.buttonsLandscape
    } else {
        footerSettings.buttons
    }

    /**
     * Null when the settings have no opt-out toggle.
     */
    override fun getOptOutToggle(): String? = footerSettings.optOutToggle?.label

    /**
     * The view model's stored value wins even when it is false, and only null falls back to the
     * settings default.
     */
    override fun getOptOutToggleInitialValue(): Boolean =
        secondLayerViewModel.getOptOutToggleValue() ?: footerSettings.optOutToggleInitialValue

    override fun getPoweredBy(): PredefinedUIFooterEntry = footerSettings.poweredBy

    override fun onButtonClick(type: PredefinedUIButtonType) {
        secondLayerViewModel.onButtonClick(type)
    }

    override fun onOptOutSwitchChanged(state: Boolean) {
        secondLayerViewModel.onOptOutSwitchChanged(state)
    }
}
