package unnamed

import uk.co.norviria.pcmtd.data.ClientSettings
import uk.co.norviria.pcmtd.data.SignupDetail

object SignupDetailLookup {
    /**
     * Looks up the MTD-IT [SignupDetail] entry in [ClientSettings.signupDetailMap].
     */
    fun getMtdItSignupDetail(settings: ClientSettings): SignupDetail? =
        settings.signupDetailMap["MTD-IT"]

    /**
     * Looks up the MTD-VAT [SignupDetail] entry in [ClientSettings.signupDetailMap].
     */
    fun getMtdVatSignupDetail(settings: ClientSettings): SignupDetail? =
        settings.signupDetailMap["MTD-VAT"]
}
