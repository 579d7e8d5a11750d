package unnamed

/**
 * Who is signed in to the vendor's account server. The controller sets [login] on sign-in; its client id
 * goes into HMRC's fraud-prevention headers (SystemReport.buildKeyedQuery).
 */
object Current {
    @Volatile
    var login: LoginResult? = null

    /** Empty until someone signs in. */
    fun clientId(): String = login?.clientId ?: ""
}
