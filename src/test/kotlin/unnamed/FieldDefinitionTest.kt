package unnamed

import kotlin.test.Test
import kotlin.test.assertEquals
import uk.co.norviria.pcmtd.data.DataType

class FieldDefinitionTest {
    @Test
    fun schemaSpellingsGiveTheSameRow() {
        val pattern = "^[A-Z]{3}$"
        val rows = listOf(
            FieldDefinition("countryCode", DataType.STRING, pattern, true),
            FieldDefinition(name = "countryCode", type = DataType.STRING, isRequired = true, pattern = pattern),
            FieldSpec(key = "countryCode", dataType = DataType.STRING, regex = pattern, mandatory = true),
            FieldDefinition(apiKey = "countryCode", dataType = DataType.STRING, regexPattern = pattern, required = true),
        )
        rows.forEach {
            assertEquals(listOf("countryCode", "STRING", pattern, "true"),
                listOf(it.key, it.dataType.name, it.pattern, it.mandatory.toString()))
        }
    }

    @Test
    fun childrenAndLimitsUnderEveryName() {
        val leaf = FieldDefinition("amount", DataType.DOUBLE, minValue = 0.0 to true, max = 99.0 to true)
        assertEquals(0.0 to true, leaf.minLimit)
        assertEquals(99.0 to true, leaf.maxLimit)
        listOf(
            FieldDefinition("items", DataType.LIST, children = listOf(leaf)),
            FieldDefinition("items", DataType.LIST, subFields = listOf(leaf)),
            FieldDefinition(name = "items", type = DataType.LIST, childFields = listOf(leaf)),
            FieldDefinition("items", DataType.LIST, childrenNodes = listOf(leaf)),
            FieldSpec("items", DataType.LIST, fields = listOf(leaf)),
        ).forEach { assertEquals(listOf(leaf), it.children) }
        assertEquals("Gains With BADR",
            FieldDefinition(name = "gainsWithBadr", type = DataType.DOUBLE, jsonPropertyName = "Gains With BADR").displayName)
    }
}
