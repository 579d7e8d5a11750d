/*
 * Wraps a DataStruct built from the InvestmentReliefs schema and gives typed read access to its
 * four investment lists. Each getter maps the struct's current list into fresh wrapper objects on
 * every call, with nothing cached here. The nested wrappers keep their struct private and expose
 * only hasData and tryAddDataValue, which they forward unchanged.
 */
package unnamed

import uk.co.norviria.pcmtd.data.source.DataStruct

class InvestmentReliefs(
    val dataStruct: DataStruct = SchemaDefinitions.requireStruct("InvestmentReliefs")
): CellDataSink {
    /**
     * Property names are plural, but the struct keys they read are singular, such as
     * vctSubscription. The parser's removal calls use the same singular keys.
     */
    val vctSubscriptions: List<VctSubscription> get() = dataStruct.getListDataStruct("vctSubscription").map { VctSubscription(it) }
    val eisSubscriptions: List<EisSubscription> get() = dataStruct.getListDataStruct("eisSubscription").map { EisSubscription(it) }
    val communityInvestments: List<CommunityInvestment> get() = dataStruct.getListDataStruct("communityInvestment").map { CommunityInvestment(it) }
    val seedEnterpriseInvestments: List<SeedEnterpriseInvestment> get() = dataStruct.getListDataStruct("seedEnterpriseInvestment").map { SeedEnterpriseInvestment(it) }


    /**
     * Short-circuits at the first non-empty list, so wrappers are built only for the lists it
     * reaches. For example, if VCT entries are present, the other three lists are never read.
     */
    fun hasAnyEntries() =
        vctSubscriptions.isNotEmpty() || eisSubscriptions.isNotEmpty() ||
                communityInvestments.isNotEmpty() || seedEnterpriseInvestments.isNotEmpty()


    /**
     * Null means the struct passed its check. A string is the failure message, which the parser
     * turns into an exception.
     */
    fun validate(): String? = dataStruct.validityCheck()
    override fun hasData() = dataStruct.hasData()

    /**
     * Gives the struct's entries directly, bypassing the typed list views.
     */
    fun getDataEntries() = dataStruct.dataEntries
    override fun tryAddDataValue(name: String, forValue: DataCell) =
        dataStruct.tryAddDataValue(name, forValue)



    /**
     * Each nested class holds the struct of one list element, so tryAddDataValue writes into that
     * element's struct.
     */
    class VctSubscription(
        private val dataStruct: DataStruct,
    ): CellDataSink {
        override fun hasData() = dataStruct.hasData()
        override fun tryAddDataValue(name: String, forValue: DataCell) =
            dataStruct.tryAddDataValue(name, forValue)
    }

    class EisSubscription(
        private val dataStruct: DataStruct,
    ): CellDataSink {
        override fun hasData() = dataStruct.hasData()
        override fun tryAddDataValue(name: String, forValue: DataCell) =
            dataStruct.tryAddDataValue(name, forValue)
    }

    class CommunityInvestment(
        private val dataStruct: DataStruct,
    ): CellDataSink {
        override fun hasData() = dataStruct.hasData()
        override fun tryAddDataValue(name: String, forValue: DataCell) =
            dataStruct.tryAddDataValue(name, forValue)
    }

    class SeedEnterpriseInvestment(
        private val dataStruct: DataStruct,
    ): CellDataSink {
        override fun hasData() = dataStruct.hasData()
        override fun tryAddDataValue(name: String, forValue: DataCell) =
            dataStruct.tryAddDataValue(name, forValue)
    }
}
