/*
 * Common view of a period submission, implemented by ForeignPropertyPeriod: its struct, dates,
 * description and labelled amounts.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

interface PeriodSummary : CellDataSink {

    val dataStruct: DataStruct

    val fromDate: String
    val toDate: String

    val periodDescription: String

    val amountsByLabel: Map<String, Double>
}
