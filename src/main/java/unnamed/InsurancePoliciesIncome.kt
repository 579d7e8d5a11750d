/*
 * Wraps a DataStruct built from the InsurancePoliciesIncome schema and exposes its five list
 * fields as typed views. Each list getter rebuilds wrapper objects from the struct's current lists
 * on every read, and nothing is cached here, so a read after a tryAddDataValue call goes back to
 * the struct. The nested policy, voided ISA and foreign wrappers only forward hasData and
 * tryAddDataValue to their own struct.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

/**
 * Defaults to a fresh struct from the schema; a parser then fills it through tryAddDataValue.
 */
class InsurancePoliciesIncome(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("InsurancePoliciesIncome")
): CellDataSink {
    /**
     * Gives null when the field is absent, since it goes through getStringOrNull.
     */
    val submittedOn get() = getString("submittedOn")


    val lifeInsurance: List<LifePolicy> get() = dataStruct.getListDataStruct("lifeInsurance").map { LifePolicy(it) }
    val capitalRedemption: List<LifePolicy> get() = dataStruct.getListDataStruct("capitalRedemption").map { LifePolicy(it) }
    val lifeAnnuity: List<LifePolicy> get() = dataStruct.getListDataStruct("lifeAnnuity").map { LifePolicy(it) }

    val voidedIsa: List<VoidedIsa> get() = dataStruct.getListDataStruct("voidedIsa").map { VoidedIsa(it) }

    val foreign: List<ForeignIncome> get() = dataStruct.getListDataStruct("foreign").map { ForeignIncome(it) }


    /**
     * True if at least one of the five lists has an element. A struct holding only submittedOn
     * reports no entries.
     */
    fun hasAnyEntries() =
        lifeInsurance.isNotEmpty() || capitalRedemption.isNotEmpty() ||
                lifeAnnuity.isNotEmpty() || voidedIsa.isNotEmpty() || foreign.isNotEmpty()


    /**
     * Null means the struct passed its check; otherwise the string is the failure message.
     */
    fun validate(): String? = dataStruct.validityCheck()
    override fun hasData() = dataStruct.hasData()

    fun getString(id: String) = dataStruct.getStringOrNull(id)
    fun getDataEntries() = dataStruct.dataEntries
    override fun tryAddDataValue(name: String, forValue: DataCell) =
        dataStruct.tryAddDataValue(name, forValue)


    /**
     * LifePolicy serves as the element type for three lists: life insurance, capital redemption
     * and life annuity.
     */
    class LifePolicy(
        private val dataStruct: DataStruct,
    ): CellDataSink {
        override fun hasData() = dataStruct.hasData()
        override fun tryAddDataValue(name: String, forValue: DataCell) =
            dataStruct.tryAddDataValue(name, forValue)
    }

    class VoidedIsa(
        private val dataStruct: DataStruct,
    ): CellDataSink {
        override fun hasData() = dataStruct.hasData()
        override fun tryAddDataValue(name: String, forValue: DataCell) =
            dataStruct.tryAddDataValue(name, forValue)
    }

    class ForeignIncome(
        private val dataStruct: DataStruct,
    ): CellDataSink {
        override fun hasData() = dataStruct.hasData()
        override fun tryAddDataValue(name: String, forValue: DataCell) =
            dataStruct.tryAddDataValue(name, forValue)
    }
}
