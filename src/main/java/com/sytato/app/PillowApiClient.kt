/*
 * Sends JSON requests to one fixed origin and keeps the session's cookies in a SecureStore between
 * calls. Every public verb goes through request, which attaches the stored cookies, writes any
 * body, saves Set-Cookie headers from each reply and follows same-origin redirects by calling
 * itself. A non-2xx reply becomes an ApiException carrying the status and a message taken from the
 * reply body. hasSession and clearSession read and drop the same stored cookie string.
 */
package com.sytato.app

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class PillowApiClient(private val store: SecureStore) {
    fun get(path: String) = request(path, "GET", null)
    fun post(path: String, body: JSONObject = JSONObject()) = request(path, "POST", body)
    fun put(path: String, body: JSONObject) = request(path, "PUT", body)
    fun delete(path: String, body: JSONObject? = null) = request(path, "DELETE", body)
    fun hasSession() = !store.get(COOKIE_KEY).isNullOrBlank()
    fun clearSession() = store.remove(COOKIE_KEY)

    private fun request(path: String, method: String, body: JSONObject?): JSONObject {
        // The path is appended straight to ORIGIN, so it must start with a slash; otherwise
        // require throws IllegalArgumentException.
        require(path.startsWith('/'))
        val connection = URL(ORIGIN + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Origin", ORIGIN)
            connection.setRequestProperty("Referer", "$ORIGIN/")
            connection.setRequestProperty("User-Agent", "SytaTo-Android/1.3.5")
            store.get(COOKIE_KEY)?.takeIf(String::isNotBlank)?.let { connection.setRequestProperty("Cookie", it) }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // Cookies are saved before the redirect check, so a cookie set on a 3xx reply is sent
            // with the follow-up request.
            captureCookies(connection)
            // Redirects are followed manually and only within the same origin.
            if (status in 300..399) {
                val location = connection.getHeaderField("Location")
                    ?: throw ApiException(status, "The server returned a redirect without a destination.")
                if (!location.startsWith(ORIGIN) && !location.startsWith('/')) {
                    throw ApiException(status, "The server returned an untrusted redirect.")
                }
                // A 303, or a 301/302 after a POST, is fetched with GET and no body; other redirects
                // are reissued with the same method and body. The stripped origin leaves a path that
                // passes the leading-slash check.
                val asGet = status == 303 || (status in 301..302 && method == "POST")
                // For example, a 302 to ORIGIN + "/home" after a POST becomes a GET of "/home"
                // with a null body.
                return request(location.removePrefix(ORIGIN), if (asGet) "GET" else method, body.takeUnless { asGet })
            }
            // errorStream can be null; that gives empty text and an empty JSONObject.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
            // Text that is not JSON is wrapped as a message field, cut to 500 characters, so the
            // error branch below still finds a message.
            val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse {
                JSONObject().put("message", text.take(500))
            }
            if (status !in 200..299) {
                // optString returns an empty string for missing keys, so a 404 with no body gives
                // "Request failed with status 404.".
                val message = json.optString("message").ifBlank { json.optString("error").ifBlank { "Request failed with status $status." } }
                throw ApiException(status, message)
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    // Merges Set-Cookie headers into the stored jar; a blank value removes the cookie.
    private fun captureCookies(connection: HttpURLConnection) {
        // The stored jar is one string of name=value pairs joined by "; ", keyed here by name;
        // pieces without '=' are dropped.
        val jar = (store.get(COOKIE_KEY).orEmpty()).split("; ").filter { it.contains('=') }
            .associateBy { it.substringBefore('=') }
            .toMutableMap()
        connection.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values.flatten()
            .map { it.substringBefore(';') }.filter { it.contains('=') }
            .forEach { pair ->
                val key = pair.substringBefore('=')
                val value = pair.substringAfter('=')
                // Only the part before the first semicolon is kept, so attributes such as Path are
                // ignored, and a later header for the same name replaces an earlier one.
                if (value.isBlank()) jar.remove(key) else jar[key] = pair
            }
        // Removing the key when the jar is empty makes hasSession false once the server clears
        // every cookie.
        if (jar.isEmpty()) store.remove(COOKIE_KEY) else store.put(COOKIE_KEY, jar.values.joinToString("; "))
    }

    class ApiException(val status: Int, message: String) : Exception(message)

    companion object {
        // The system property points the app at another server, such as a stand-in on this machine.
        val ORIGIN: String = System.getProperty("pillowpair.origin", "https://api.example")
        private const val COOKIE_KEY = "session_cookies"
    }
}
