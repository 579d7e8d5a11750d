/*
 * Wraps one schema-built DataStruct for the other-reliefs section and presents its sub-structs and
 * lists as typed views. Each nested class is a thin CellDataSink that forwards hasData and
 * tryAddDataValue to the struct it was given. Every property re-reads data on each access, so a
 * view always reflects the latest writes. hasAnyReliefs combines all seven views into one presence
 * check.
 */
package unnamed

import uk.co.norviria.pcmtd.data.ValueMap
import uk.co.norviria.pcmtd.data.source.DataStruct

class OtherReliefs : CellDataSink {

    val data: DataStruct

    /**
     * Starts from the struct that SchemaDefinitions holds under the name OtherReliefs, so the keys
     * read below come from that schema.
     */
    constructor(): this(SchemaDefinitions.requireStruct("OtherReliefs"))
    constructor(data: DataStruct) {
        this.data = data
    }

    /**
     * takeIf on hasData makes a struct that exists but holds nothing read as null, so
     * hasAnyReliefs does not count it as a relief.
     */
    val nonDeductibleLoanInterest: PaymentDetail? get() = data.getDataStructOrNull("nonDeductibleLoanInterest")
        ?.takeIf{it.hasData()}?.let{PaymentDetail(it)}

    val payrollGiving: PaymentDetail? get() = data.getDataStructOrNull("payrollGiving")
        ?.takeIf{it.hasData()}?.let{PaymentDetail(it)}

    val qualifyingDistribution: QualifyingDistribution? get() = data.getDataStructOrNull("qualifyingDistributionRedemptionOfSharesAndSecurities")
        ?.takeIf{it.hasData()}?.let{QualifyingDistribution(it)}

    /**
     * List elements are not filtered by hasData, so an element with no data still makes this list
     * non-empty.
     */
    val maintenancePayments: List<MaintenancePayment> get() = data.getListDataStruct("maintenancePayments")
        .map{MaintenancePayment(it)}

    val postCessationReliefs: List<PostCessationRelief> get() = data.getListDataStruct("postCessationTradeReliefAndCertainOtherLosses")
        .map{PostCessationRelief(it)}

    val annualPaymentsMade: PaymentDetail? get() = data.getDataStructOrNull("annualPaymentsMade")
        ?.takeIf{it.hasData()}?.let{PaymentDetail(it)}

    val qualifyingLoanInterestPayments: List<QualifyingLoanInterest> get() = data.getListDataStruct("qualifyingLoanInterestPayments")
        .map{QualifyingLoanInterest(it)}

    /**
     * Each getter rebuilds its view from data. For example, a struct holding only one maintenance
     * payment returns true at the fourth test.
     */
    fun hasAnyReliefs(): Boolean =
        nonDeductibleLoanInterest != null ||
        payrollGiving != null ||
        qualifyingDistribution != null ||
        maintenancePayments.isNotEmpty() ||
        postCessationReliefs.isNotEmpty() ||
        annualPaymentsMade != null ||
        qualifyingLoanInterestPayments.isNotEmpty()

    /**
     * parseOtherReliefs treats a non-null result as an error message and turns it into a failure.
     */
    fun getValidityError(): String? {
        return data.validityCheck()
    }

    /**
     * Gives the raw key and cell pairs of the whole struct rather than the typed views above.
     */
    val entries: Set<Map.Entry<ValueMap, DataCell?>> get()
        = data.dataEntries

    /**
     * Writes go into the struct handed to the constructor, which the getters above fetch from this
     * class's data.
     */
    class PaymentDetail(private val data: DataStruct) : CellDataSink {
        override fun hasData(): Boolean = data.hasData()

        override fun tryAddDataValue(key: String, value: DataCell): PageResult {
            return data.tryAddDataValue(key, value)
        }
    }

    class QualifyingDistribution(private val data: DataStruct) : CellDataSink {
        override fun hasData(): Boolean = data.hasData()

        override fun tryAddDataValue(key: String, value: DataCell): PageResult {
            return data.tryAddDataValue(key, value)
        }
    }

    class MaintenancePayment(private val data: DataStruct) : CellDataSink {
        override fun hasData(): Boolean = data.hasData()

        override fun tryAddDataValue(key: String, value: DataCell): PageResult {
            return data.tryAddDataValue(key, value)
        }
    }

    class PostCessationRelief(private val data: DataStruct) : CellDataSink {
        override fun hasData(): Boolean = data.hasData()

        override fun tryAddDataValue(key: String, value: DataCell): PageResult {
            return data.tryAddDataValue(key, value)
        }
    }

    class QualifyingLoanInterest(private val data: DataStruct) : CellDataSink {
        override fun hasData(): Boolean = data.hasData()

        override fun tryAddDataValue(key: String, value: DataCell): PageResult {
            return data.tryAddDataValue(key, value)
        }
    }

    override fun hasData(): Boolean {
        return data.hasData()
    }

    /**
     * Returns the PageResult from the struct unchanged, so callers such as StructWriter see the
     * same success or AddFailure.
     */
    override fun tryAddDataValue(key: String, value: DataCell): PageResult {
        return data.tryAddDataValue(key, value)
    }
}
