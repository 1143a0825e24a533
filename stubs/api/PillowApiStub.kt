// Stand-in for the Pillow Pair web API, which can't be had here: a small working server on
// loopback with only the calls that the app makes, its state in memory. Saved results are made on
// the website, so this stand-in loads each account's saved results from stubs/saved-results.json.
package com.sytato.stubs.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PillowApiStub(private val savedResultsFile: File = File("stubs/saved-results.json")) {
    private class Account(val user: JSONObject, val salt: ByteArray, val passwordHash: ByteArray) {
        val followUps = mutableListOf<JSONObject>()
        var savedResults: MutableList<JSONObject>? = null
    }

    private class Refusal(val status: Int, message: String) : Exception(message)

    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableMapOf<String, String>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Guest feedback as received, and the emails that asked for a password reset. */
    val feedback = mutableListOf<JSONObject>()
    val passwordResets = mutableListOf<String>()

    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var cookie: String? = null
        val answer = try {
            val text = exchange.requestBody.bufferedReader().readText()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val token = exchange.requestHeaders.getFirst("Cookie").orEmpty().split("; ")
                .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
            val account = token?.let(sessions::get)?.let(accounts::get)
            val path = exchange.requestURI.path
            when ("${exchange.requestMethod} $path") {
                "POST /api/auth/sign-up/email" -> {
                    val email = body.optString("email").trim().lowercase()
                    if (email.isBlank() || body.optString("password").length < 8) throw Refusal(400, "Enter a valid email and password.")
                    if (email in accounts) throw Refusal(422, "An account with this email already exists.")
                    val salt = ByteArray(16).also(random::nextBytes)
                    val user = JSONObject().put("id", UUID.randomUUID().toString()).put("name", body.optString("name")).put("email", email)
                    accounts[email] = Account(user, salt, hash(salt, body.optString("password")))
                    cookie = newSession(email)
                    JSONObject().put("user", user)
                }
                "POST /api/auth/sign-in/email" -> {
                    val found = accounts[body.optString("email").trim().lowercase()]
                    if (found == null || !MessageDigest.isEqual(found.passwordHash, hash(found.salt, body.optString("password")))) {
                        throw Refusal(401, "Invalid email or password.")
                    }
                    cookie = newSession(found.user.getString("email"))
                    JSONObject().put("user", found.user)
                }
                "GET /api/auth/get-session" -> JSONObject().put("user", account?.user ?: JSONObject.NULL)
                "POST /api/auth/sign-out" -> {
                    token?.let(sessions::remove)
                    cookie = ""
                    JSONObject().put("success", true)
                }
                "POST /api/auth/request-password-reset" -> {
                    // The same answer either way, so the reply never tells whether an account exists.
                    val email = body.optString("email").trim().lowercase()
                    if (email.isBlank()) throw Refusal(400, "Email is required.")
                    if (email in accounts) passwordResets += email
                    JSONObject().put("status", true)
                }
                "GET /api/account/export" -> signedIn(account).let {
                    JSONObject().put("user", it.user).put("followUps", JSONArray(it.followUps)).put("savedResults", JSONArray(savedResults(it)))
                }
                "DELETE /api/account" -> {
                    val owner = signedIn(account)
                    if (!body.optBoolean("confirm")) throw Refusal(400, "Deletion must be confirmed.")
                    val email = owner.user.getString("email")
                    accounts.remove(email)
                    sessions.values.removeAll { it == email }
                    cookie = ""
                    JSONObject().put("success", true)
                }
                "GET /api/saved-results" -> JSONObject().put("items", JSONArray(savedResults(signedIn(account))))
                "POST /api/followups" -> {
                    val owner = signedIn(account)
                    owner.followUps += body.put("ownerId", owner.user.getString("id"))
                    status = 201
                    JSONObject().put("id", body.optString("id"))
                }
                "POST /api/feedback" -> {
                    feedback += body
                    status = 201
                    JSONObject().put("success", true)
                }
                else -> if (exchange.requestMethod == "DELETE" && path.startsWith("/api/saved-results/")) {
                    val id = path.removePrefix("/api/saved-results/")
                    if (!savedResults(signedIn(account)).removeIf { it.optString("id") == id }) throw Refusal(404, "Saved result not found.")
                    JSONObject().put("success", true)
                } else {
                    throw Refusal(404, "Not found.")
                }
            }
        } catch (refusal: Refusal) {
            status = refusal.status
            JSONObject().put("message", refusal.message)
        }
        cookie?.let { exchange.responseHeaders.add("Set-Cookie", "$COOKIE=$it; Path=/; HttpOnly") }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun signedIn(account: Account?) = account ?: throw Refusal(401, "Sign in first.")

    private fun newSession(email: String): String {
        val token = UUID.randomUUID().toString()
        sessions[token] = email
        return token
    }

    private fun savedResults(account: Account): MutableList<JSONObject> = account.savedResults ?: run {
        val all = if (savedResultsFile.exists()) JSONObject(savedResultsFile.readText()) else JSONObject()
        val items = all.optJSONArray(account.user.getString("email")) ?: JSONArray()
        MutableList(items.length()) { items.getJSONObject(it) }.also { account.savedResults = it }
    }

    private fun hash(salt: ByteArray, password: String): ByteArray =
        MessageDigest.getInstance("SHA-256").run { update(salt); digest(password.toByteArray()) }

    companion object {
        private const val COOKIE = "pillow_pair_session"
    }
}
