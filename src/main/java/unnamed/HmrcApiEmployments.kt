package unnamed

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import uk.co.norviria.pcmtd.data.finalreturn.Employment
import uk.co.norviria.pcmtd.data.finalreturn.EmploymentIncomeDS
import uk.co.norviria.pcmtd.data.finalreturn.EmploymentsDataModel
import uk.co.norviria.pcmtd.data.finalreturn.HmrcHeldFinancialDetails
import uk.co.norviria.pcmtd.data.finalreturn.NonPayeEmployment
import uk.co.norviria.pcmtd.data.source.DataStruct

// Individuals Employments Income API (2.0): HMRC's and the customer's employments, their financial details,
// non-PAYE and other employment income.

private fun employmentsPath(nino: String, taxYear: String, vararg rest: String) =
    (listOf("individuals/employments-income/$nino/$taxYear") + rest).joinToString("/")

/** GET of [path]: its JSON, null on a 404 (HMRC holds nothing). */
private suspend fun HmrcApi.employmentsJson(path: String): Result<JsonObject?> =
    call(false, HttpMethod.Get, path, "2.0").map { json.parseToJsonElement(it.bodyText).jsonObject }
        .recoverCatching { if ((it as? HmrcApiException)?.status == HttpStatusCode.NotFound) null else throw it }

/** One employment with its latest financial details. */
private suspend fun HmrcApi.employment(nino: String, taxYear: String, id: String): Employment {
    val body = employmentsJson(employmentsPath(nino, taxYear, id)).getOrThrow() ?: JsonObject(emptyMap())
    val withDefaults = JsonObject(mapOf("employerName" to JsonPrimitive(""), "occupationalPension" to JsonPrimitive(false)) + body)
    val details = employmentsJson(employmentsPath(nino, taxYear, id, "financial-details?source=latest")).getOrThrow()
        ?.let { json.decodeFromJsonElement(HmrcHeldFinancialDetails.serializer(), it).asEmploymentDetailsDataStructure().getOrThrow() }
    return json.decodeFromJsonElement(Employment.serializer(), withDefaults).copy(employmentId = id, financialDetail = details)
}

/** HMRC's copy of the employment income of [taxYear] (empty lists when it holds none). */
suspend fun HmrcApi.getEmploymentDetails(nino: String, taxYear: String): Result<EmploymentDetails> = runCatching {
    val list = employmentsJson(employmentsPath(nino, taxYear)).getOrThrow()
    fun ids(name: String) = list?.get(name)?.jsonArray?.map { it.jsonObject["employmentId"]!!.jsonPrimitive.content }.orEmpty()
    val nonPaye = employmentsJson("individuals/employments-income/non-paye/$nino/$taxYear").getOrThrow()
        ?.let { json.decodeFromJsonElement(NonPayeEmployment.serializer(), it) }
    val other = employmentsJson("individuals/employments-income/other/$nino/$taxYear").getOrThrow()
        ?.let { EmploymentIncomeDS.OtherEmploymentIncome(DataStructSerializer.parseStruct(it.toString(), "otherEmploymentIncome")) }
    EmploymentDetails(ids("employments").map { employment(nino, taxYear, it) }, ids("customEmployments").map { employment(nino, taxYear, it) },
        nonPaye, other)
}

/** Add a Custom Employment; gives its employmentId. */
suspend fun HmrcApi.addCustomEmployment(nino: String, taxYear: String, payload: EmploymentsDataModel.CreateEmploymentPayload): Result<String> =
    call(false, HttpMethod.Post, employmentsPath(nino, taxYear), "2.0",
        body = json.encodeToString(EmploymentsDataModel.CreateEmploymentPayload.serializer(), payload))
        .map { json.parseToJsonElement(it.bodyText).jsonObject["employmentId"]!!.jsonPrimitive.content }

suspend fun HmrcApi.amendCustomEmployment(nino: String, taxYear: String, id: String, payload: EmploymentsDataModel.CreateEmploymentPayload) =
    call(false, HttpMethod.Put, employmentsPath(nino, taxYear, id), "2.0",
        body = json.encodeToString(EmploymentsDataModel.CreateEmploymentPayload.serializer(), payload))

/** Delete a custom employment ([action] null), its financial details ("financial-details"), or ignore/unignore an HMRC one. */
suspend fun HmrcApi.changeEmployment(nino: String, taxYear: String, id: String, action: String?): Result<PostResult> =
    call(false, if (action == "ignore" || action == "unignore") HttpMethod.Post else HttpMethod.Delete,
        employmentsPath(nino, taxYear, *listOfNotNull(id, action).toTypedArray()), "2.0")

/** Create and Amend Employment Financial Details: the file's figures ([details]: pay, deductions, benefitsInKind, offPayrollWorker). */
suspend fun HmrcApi.amendEmploymentFinancialDetails(nino: String, taxYear: String, id: String, details: DataStruct): Result<PostResult> =
    call(false, HttpMethod.Put, employmentsPath(nino, taxYear, id, "financial-details"), "2.0",
        body = JsonObject(mapOf("employment" to json.parseToJsonElement(json.encodeToString(DataStructSerializer, details)))).toString())

/** Non-PAYE employment income (tips) and other employment income (share options, shares awarded, lump sums): sent, or deleted when the file has none. */
suspend fun HmrcApi.saveEmploymentIncomePart(nino: String, taxYear: String, part: String, body: JsonObject?): Result<PostResult> =
    if (body != null) call(false, HttpMethod.Put, "individuals/employments-income/$part/$nino/$taxYear", "2.0", body = body.toString())
    else call(false, HttpMethod.Delete, "individuals/employments-income/$part/$nino/$taxYear", "2.0")
