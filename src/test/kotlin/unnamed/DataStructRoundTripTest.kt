/*
 * Checks the DataStruct pipeline: StructWriter turns sheet rows, a label cell followed by value
 * cells, into a section struct from SchemaDefinitions, and DataStructSerializer encodes it into
 * the JSON body sent to HMRC. The same serializer parses HMRC JSON back into a struct for
 * comparison with isDataMatch. Further tests cover validityCheck rules, name matching and aliases,
 * and where values land in nested or list fields.
 */
package unnamed

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import uk.co.norviria.pcmtd.data.ValueMap
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DataStructRoundTripTest {
    /**
     * Every cell claims the same location, B2 on sheet MTD_Test.
     */
    private fun text(s: String) = StringCell(s, "B2", "MTD_Test")
    private fun num(d: Double) = NumericCell(d, "B2", "MTD_Test")
    /**
     * Writes each row through one StructWriter into a fresh section struct, then encodes it and
     * takes the top-level JSON object.
     */
    private fun toJson(section: String, rows: List<Pair<String, List<DataCell?>>>) =
        SchemaDefinitions.requireStruct(section).also { struct ->
            val writer = StructWriter(struct)
            rows.forEach { (key, values) -> writer.writeValues(key, values) }
        }.let { Json.encodeToJsonElement(DataStructSerializer, it).jsonObject }

    @Test
    fun sheetRowsBecomeTheHmrcBody() {
        // One row per field: the label cell, then one value per column.
        val dividends = toJson("UkDividendsIncome", listOf(
            "ukDividends" to listOf(text("ukDividends"), num(1200.5)),
            "otherUkDividends" to listOf(text("otherUkDividends"), text("£300"))
        ))
        assertEquals(1200.5, dividends["ukDividends"]!!.jsonPrimitive.content.toDouble())
        // The text "£300" has its currency sign stripped and is sent as the number 300.0.
        assertEquals(300.0, dividends["otherUkDividends"]!!.jsonPrimitive.content.toDouble())

        // A list section: each column is one list item.
        val deductions = toJson("OtherDeductions", listOf(
            "seafarers.nameOfShip" to listOf(text("nameOfShip"), text("Ship A"), text("Ship B")),
            "seafarers.amountDeducted" to listOf(text("amountDeducted"), num(10.0), num(20.0))
        ))
        // Two value columns produce two items in the seafarers array, and the dotted key puts each
        // field inside its item.
        val items = deductions["seafarers"]!!.jsonArray.map { it.jsonObject }
        assertEquals(listOf("Ship A", "Ship B"), items.map { it["nameOfShip"]!!.jsonPrimitive.content })
        assertEquals(listOf(10.0, 20.0), items.map { it["amountDeducted"]!!.jsonPrimitive.content.toDouble() })
    }

    @Test
    fun jsonFromHmrcReadsBackIntoTheSection() {
        val struct = DataStructSerializer.parseStruct("""{"ukDividends":99.5}""", "UkDividendsIncome")
        assertEquals(99.5, struct.getDoubleOrNull("ukDividends"))
        // isDataMatch compares field values: the same 99.5 matches, while 1.0 does not.
        assertTrue(struct.isDataMatch(toStruct("UkDividendsIncome") { it.setDouble("ukDividends", 99.5) }))
        assertFalse(struct.isDataMatch(toStruct("UkDividendsIncome") { it.setDouble("ukDividends", 1.0) }))
    }

    /**
     * Returns the struct itself after fill writes into it through a StructWriter.
     */
    private fun toStruct(section: String, fill: (StructWriter) -> Unit) =
        SchemaDefinitions.requireStruct(section).also { fill(StructWriter(it)) }

    @Test
    fun validationRules() {
        // Mandatory: the amount is required, the count is bounded 1..99 inclusive.
        val benefit = SchemaDefinitions.requireStruct("HighIncomeChildBenefit")
        benefit.tryAddDataValue("numberOfChildren", num(2.0))
        // A non-null result is an error message: the amount is still missing.
        assertNotNull(benefit.validityCheck())
        benefit.tryAddDataValue("amountOfChildBenefitReceived", num(1000.0))
        assertNull(benefit.validityCheck())

        val tooMany = SchemaDefinitions.requireStruct("HighIncomeChildBenefit")
        tooMany.tryAddDataValue("amountOfChildBenefitReceived", num(1000.0))
        tooMany.tryAddDataValue("numberOfChildren", num(100.0))
        // 100 lies one above the 1..99 range, so the check fails even with the amount present.
        assertNotNull(tooMany.validityCheck())

        // Pattern: a scheme reference number is eight digits.
        val good = toStruct("Disclosures") { it.writeValues("taxAvoidance.srn", listOf(text("srn"), text("12345678"))) }
        val bad = toStruct("Disclosures") { it.writeValues("taxAvoidance.srn", listOf(text("srn"), text("1234"))) }
        assertNull(validateTaxYearless(good))
        assertNotNull(validateTaxYearless(bad))
    }

    // taxYear is mandatory in each taxAvoidance item, so fill it before checking the srn rule.
    private fun validateTaxYearless(struct: uk.co.norviria.pcmtd.data.source.DataStruct): String? {
        // Fills taxYear in the same list item as srn, so only the srn pattern decides the result.
        StructWriter(struct).writeValues("taxAvoidance.taxYear", listOf(text("taxYear"), text("2024-25")))
        return struct.validityCheck()
    }

    @Test
    fun matcherRules() {
        // Case and underscores are ignored, but the extra "other" prefix makes a different name.
        assertTrue(ValueMatcher.namesEquivalent("ukDividends", "UK_Dividends"))
        assertFalse(ValueMatcher.namesEquivalent("ukDividends", "otherUkDividends"))
        val field = ValueMap(name = "fromDate", aliases = listOf("periodStartDate"))
        assertTrue(field.matchesNameOrAlias("periodStartDate"))
        assertFalse(field.matchesNameOrAlias("toDate"))
        // A value offered under the alias lands in the schema field.
        val period = SchemaDefinitions.requireStruct("UkPropertyPeriod")
        // The value is offered under the alias periodStartDate and stored under the schema name
        // fromDate.
        assertIs<PageResult.Success>(period.tryAddDataValue("periodStartDate", DateCell("2024-04-06", "B3", "MTD_Test")))
        assertEquals("2024-04-06", period.getStringValue("fromDate"))
    }

    @Test
    fun numbersAndNestedTextLandInTheirFields() {
        // A whole number too big for an Int keeps its digits in a text field.
        val employments = SchemaDefinitions.requireStruct("EmploymentIncome")
        // 12345678901 exceeds Int.MAX_VALUE (2147483647), yet it must come out as plain digits,
        // with no ".0" or exponent, in the single amendments item.
        employments.tryAddDataValue("payrollId", num(12345678901.0))
        assertEquals("12345678901", employments.getListDataStruct("amendments").single().getStringOrNull("payrollId"))
        // Text for a field two structs down (ukProperty.income) is placed, not left as empty structs.
        val period = SchemaDefinitions.requireStruct("UkPropertyPeriod")
        // The text "100" is placed in the nested numeric field and reads back as 100.0.
        assertIs<PageResult.Success>(period.tryAddStringValue("periodAmount", "100", "B2", "MTD_Test"))
        assertEquals(100.0, period.getDoubleOrNull("periodAmount"))
    }
}
