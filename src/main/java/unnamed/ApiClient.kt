/*
 * Wraps a Ktor HttpClient with one suspend call per backend endpoint, covering user lookup and
 * update, login, licence, service status, subscriptions and HMRC tokens. Paths carry no host, so
 * the given client's configuration decides where each request goes. Failure handling comes in
 * three shapes. User and licence calls throw directly. Status and subscription-offer calls wrap
 * everything in a Result through runCatching. Subscription calls turn a non-2xx reply into a
 * user-facing message through toSubscriptionError. The only shared state is the client itself, so
 * calls need no particular order.
 */
package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import uk.co.norviria.CheckoutRequest
import uk.co.norviria.CheckoutResponse
import uk.co.norviria.HmrcAppTokenRequest
import uk.co.norviria.HmrcCodeExchangeRequest
import uk.co.norviria.HmrcRefreshRequest
import uk.co.norviria.HmrcTokenResponse
import uk.co.norviria.ProvisioningKey
import uk.co.norviria.ServiceStatus
import uk.co.norviria.SubscriptionOffers
import uk.co.norviria.User
import uk.co.norviria.common.log.Log

/**
 * Holds no state besides the client; every method reads response.status first and only decodes the
 * body on a 2xx reply.
 */
class ApiClient(
    val client: HttpClient,
) {
    suspend fun getUserByEmail(email: String): User? {
        val response = client.get {
            url("byEmail/$email")
        }
        if (!response.status.isSuccess()) {
            // A 404 means no such user and becomes null, while any other non-2xx status is logged
            // and thrown, so callers can tell an absent user from a failed lookup.
            if (response.status == HttpStatusCode.NotFound) {
                return null
            }
            val message = "Failed to get user by email: ${response.status}"
            Log.w(message)
            throw Exception(message)
        }
        // body() decodes into User with whatever converter the client has installed; a decoding
        // failure propagates as an exception.
        return response.body()
    }

    /**
     * runCatching turns the thrown status error, and also any network or decoding exception, into
     * a failed Result instead of letting it propagate.
     */
    suspend fun getServiceStatus(): Result<ServiceStatus> = runCatching {
        val response = client.get {
            url("service_status")
        }
        if (!response.status.isSuccess()) {
            val message = "Failed to get service status: ${response.status}"
            Log.w(message)
            throw Exception(message)
        }
        response.body()
    }

    suspend fun login(user: User): String? {
        val response = client.post {
            url("login")
            contentType(ContentType.Application.Json)
            setBody(user)
        }
        if (!response.status.isSuccess()) {
            val message = "Failed to login: ${response.status}"
            Log.w(message)
            throw Exception(message)
        }
        val text = response.bodyAsText()
        // A blank reply, including one made only of whitespace, maps to null, so callers get
        // either a non-blank string or null.
        return if (text.isBlank()) null else text
    }

    suspend fun getLicence(): String? {
        val response = client.get {
            url("licence")
        }
        if (!response.status.isSuccess()) {
            val message = "Failed to get licence: ${response.status}"
            Log.w(message)
            throw Exception(message)
        }
        val text = response.bodyAsText()
        // Same blank-to-null rule as login.
        return if (text.isBlank()) null else text
    }

    /**
     * Failures surface as a failed Result whose exception message comes from toSubscriptionError
     * and is meant to be shown to the user.
     */
    suspend fun getSubscriptionOffers(taxYear: String): Result<SubscriptionOffers> = runCatching {
        val response = client.get {
            url("subscription/offers")
            parameter("taxYear", taxYear)
        }
        if (!response.status.isSuccess()) {
            throw response.toSubscriptionError()
        }
        response.body()
    }

    /**
     * This overload sends the caller's CheckoutRequest without a taxYear parameter and keeps only
     * the url field of the reply; the three-string overload below adds taxYear and returns the
     * whole CheckoutResponse.
     */
    suspend fun checkout(request: CheckoutRequest): Result<String> = runCatching {
        val response = client.post {
            url("subscription/checkout")
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (!response.status.isSuccess()) {
            throw response.toSubscriptionError()
        }
        val body: CheckoutResponse = response.body()
        body.url
    }

    /** A key that ties a purchase to this user; the server makes it once per user. */
    suspend fun generateProvisioningKey(): ProvisioningKey {
        // The request has no body; only the path identifies the operation.
        val response = client.post { url("subscription/provisioningKey") }
        if (!response.status.isSuccess()) throw response.toSubscriptionError()
        return response.body()
    }

    /** Starts a checkout for [planType] in [taxYear]; the answer holds the checkout page to open. */
    suspend fun checkout(planType: String, taxYear: String, provisioningKey: String): CheckoutResponse {
        val response = client.post {
            url("subscription/checkout")
            parameter("taxYear", taxYear)
            contentType(ContentType.Application.Json)
            setBody(CheckoutRequest(planType, provisioningKey))
        }
        // Unlike the earlier overload, this one throws instead of returning a Result.
        if (!response.status.isSuccess()) throw response.toSubscriptionError()
        return response.body()
    }

    /** Moves the current plan up to [planType]; the server charges the difference. */
    suspend fun upgradePlan(planType: String, taxYear: String, provisioningKey: String) {
        val response = client.post {
            url("subscription/upgrade")
            parameter("taxYear", taxYear)
            contentType(ContentType.Application.Json)
            setBody(CheckoutRequest(planType, provisioningKey))
        }
        // The function returns nothing, so success is signalled only by the absence of an
        // exception.
        if (!response.status.isSuccess()) throw response.toSubscriptionError()
    }

    // A bad request passes the server's own message on; anything else gets a generic one.
    private suspend fun HttpResponse.toSubscriptionError(): Exception {
        // The body is read here because the message needs it, even when the status will not be
        // shown to the user.
        val rawBody = bodyAsText()
        val message = "Subscription request failed: $status - $rawBody"
        Log.w(message)
        val userMessage =
            if (status == HttpStatusCode.BadRequest && rawBody.isNotBlank()) {
                rawBody
            } else {
                "The payment service is unavailable, please try again later."
            }
        // The exception is returned rather than thrown so each call site writes throw itself,
        // which keeps the control flow visible there.
        return Exception(userMessage)
    }

    suspend fun updateUser(user: User) {
        val response = client.post {
            url("updateUser")
            contentType(ContentType.Application.Json)
            setBody(user)
        }
        // Any non-2xx status throws; a 2xx reply's body is ignored.
        if (!response.status.isSuccess()) {
            val message = "Failed to update user: ${response.status}"
            Log.w(message)
            throw Exception(message)
        }
    }

    /**
     * The three HMRC token calls differ only in path and request type. On failure each one wraps
     * an HmrcTokenException carrying the status and raw body, so a caller can inspect both through
     * the failed Result.
     */
    suspend fun requestAppToken(request: HmrcAppTokenRequest): Result<HmrcTokenResponse> = runCatching {
        val response = client.post {
            url("hmrc/token/app")
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (!response.status.isSuccess()) {
            // The raw body has to be read before throwing, because HmrcTokenException takes it as
            // an argument.
            val rawBody = response.bodyAsText()
            val message = "HMRC token request failed: ${response.status} - $rawBody"
            Log.w(message)
            throw HmrcTokenException(response.status, rawBody)
        }
        response.body()
    }

    suspend fun exchangeCode(request: HmrcCodeExchangeRequest): Result<HmrcTokenResponse> = runCatching {
        val response = client.post {
            url("hmrc/token/code")
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (!response.status.isSuccess()) {
            val rawBody = response.bodyAsText()
            val message = "HMRC token request failed: ${response.status} - $rawBody"
            Log.w(message)
            throw HmrcTokenException(response.status, rawBody)
        }
        response.body()
    }

    suspend fun refreshToken(request: HmrcRefreshRequest): Result<HmrcTokenResponse> = runCatching {
        val response = client.post {
            url("hmrc/token/refresh")
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (!response.status.isSuccess()) {
            val rawBody = response.bodyAsText()
            val message = "HMRC token request failed: ${response.status} - $rawBody"
            Log.w(message)
            throw HmrcTokenException(response.status, rawBody)
        }
        response.body()
    }
}
