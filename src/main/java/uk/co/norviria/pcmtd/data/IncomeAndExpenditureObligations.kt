/*
 * Models serializable business obligations whose details turn raw date and status strings into
 * display text through DateFormatter. Derived values are fixed at construction, except taxYear,
 * which is recomputed on each read.
 */
package uk.co.norviria.pcmtd.data

import kotlinx.serialization.Serializable
import unnamed.DateFormatter

@Serializable
data class IncomeAndExpenditureObligations(val obligations: List<Obligation>){
    companion object
    @Serializable
    data class Obligation(val typeOfBusiness: String, val businessId:String, val obligationDetails : List<ObligationDetail>){
        companion object
    }
    @Serializable
    data class ObligationDetail(val periodStartDate: String, val periodEndDate: String, val dueDate:String, val status: String, val receivedDate: String?=null){
        companion object
        // The status is classified by its first letter: 'o' for open, 'f' for fulfilled.
        val open: Boolean =  status.startsWith('o')
        /**
         * The match is case-sensitive, so a status such as "Due" sets neither flag and
         * statusDescription reads "Open".
         */
        val fulfilled: Boolean = status.startsWith('f')
        val taxYear: String
            get()= DateFormatter.formatTaxYear(periodEndDate)
        /**
         * Shows "NA" when receivedDate is null.
         */
        val receivedOn = receivedDate?.let { DateFormatter.formatDate(receivedDate)}?: "NA"
        val dueBy : String = DateFormatter.formatDate(dueDate)
        val period : String = DateFormatter.formatPeriod(periodStartDate,periodEndDate)
        /**
         * A fulfilled entry without receivedDate formats "???" instead.
         */
        val statusDescription : String = if(fulfilled){"Fulfilled - ${DateFormatter.formatDate(receivedDate ?: "???")}"}else "Open"
    }
}
