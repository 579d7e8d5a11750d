/*
 * Holds the request and response shapes exchanged as JSON with the account server: accounts,
 * service status, plan offers and checkout, HMRC token exchange and provisioning. Defaults let
 * replies leave optional members out. LoginData is the one class without @Serializable, and it
 * only carries an already decoded ServiceStatus onward.
 */
package uk.co.norviria

import kotlinx.serialization.Serializable

/** A user of the vendor's account server; [ninos] holds "day:NINO" usage strings. Times are epoch seconds. */
@Serializable
data class User(
    val email: String,
    val ninos: List<String> = emptyList(),
    val encryptionKey: String = "",
    val multiFactorAuthTime: Long = 0,
    val releaseTrack: String = "",
    val paidLicenceType: String = "",
    val paidLicenceExpiry: Long = 0,
    val PTY: String = "",
    val PN: Int = 0,
    val creationTime: Long = 0,
)

/** What a successful sign-in hands on besides the session: the server's current status. */
data class LoginData(val status: ServiceStatus)

@Serializable
data class ServerDowntime(val title: String, val reason: String)

@Serializable
data class InfoMessage(val id: Int, val title: String, val markdown: String)

/**
 * Both members have defaults, so an empty JSON object decodes as no downtime and an empty message
 * list.
 */
@Serializable
data class ServiceStatus(
    val downtime: ServerDowntime? = null,
    val infoMessages: List<InfoMessage> = emptyList(),
)

@Serializable
data class Plan(
    val id: String,
    val planType: String,
    val name: String,
    val ninosDescription: String,
    val pricePence: Long,
    val ninos: Int = 0,
)

/**
 * planPricePence and pricePence fall back to plan.pricePence when absent, so an offer for a
 * 1000-pence plan with no price fields decodes with both at 1000; discountPercent does not change
 * them.
 */
@Serializable
data class PlanOffer(
    val plan: Plan,
    val discountPercent: Int = 0,
    val planPricePence: Long = plan.pricePence,
    val pricePence: Long = plan.pricePence,
    val vatPence: Long = 0,
    val isCurrent: Boolean = false,
    val isAvailable: Boolean = true,
    val isUpgrade: Boolean = false,
)

@Serializable
data class SubscriptionOffers(val taxYear: String, val offers: List<PlanOffer>)

@Serializable
data class CheckoutRequest(val planId: String, val reference: String)

@Serializable
data class CheckoutResponse(val url: String)

@Serializable
data class HmrcAppTokenRequest(val sandbox: Boolean, val refresh: Boolean = false)

@Serializable
data class HmrcCodeExchangeRequest(val code: String, val redirectUri: String, val sandbox: Boolean)

@Serializable
data class HmrcRefreshRequest(val refreshToken: String, val sandbox: Boolean)

/**
 * Only accessToken is required; a reply without refreshToken decodes with it null and expiresIn at
 * 0.
 */
@Serializable
data class HmrcTokenResponse(
    val accessToken: String,
    val refreshToken: String? = null,
    val expiresIn: Long = 0,
    val scope: String = "",
)

@Serializable
data class ProvisioningKey(val key: String)
