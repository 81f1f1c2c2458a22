/*
 * A blocking HTTP client for the Nutry server, built on OkHttp. Each public method names an
 * endpoint, sends it through execute, and passes the returned text to a parse function. execute
 * resolves the path through NutryHosts.resolve, which throws for disallowed destinations. It adds
 * a bearer token read from the supplied lambda at call time. Failures become an
 * UnauthorizedException on 401, or a NutryException otherwise, preferring the server's "error"
 * text. Calls run on the caller's thread, so callers must keep them off the main thread.
 */
package fr.tornezo.nutry.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * token is invoked on every authenticated request; when it returns null, the request goes out
 * without an Authorization header.
 */
class NutryApi(private val token: () -> String?) {
    /**
     * Connection setup may take up to 12 s and each read up to 35 s. The whole call is capped at
     * 40 s.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    fun openSession(creating: Boolean, name: String, email: String, password: String, confirm: String): MobileSession {
        val body = buildString {
            append("{")
            append("\"mode\":\"${if (creating) "register" else "login"}\",")
            append("\"email\":${jsonString(email.trim())},")
            append("\"password\":${jsonString(password)}")
            if (creating) {
                // The leading comma is needed because the password entry ends without one.
                append(",\"name\":${jsonString(name.trim())},")
                append("\"confirm\":${jsonString(confirm)}")
            }
            append("}")
        }
        return parseMobileSession(execute("/api/mobile/session", "POST", body, authenticated = false))
    }

    fun dashboard(): DashboardSnapshot = parseDashboard(execute("/api/v1/dashboard"))

    fun onboardingBootstrap(): OnboardingBootstrap = parseOnboardingBootstrap(execute("/api/v1/onboarding"))

    fun calculatePlan(draft: OnboardingDraft, commit: Boolean): PlanSnapshot =
        parsePlan(execute("/api/v1/onboarding", "POST", draft.toRequestJson(commit)))

    /**
     * Any type other than PNG or WebP is declared as JPEG, whatever the bytes are. For example,
     * "image/gif" is uploaded as image/jpeg under the name profile.jpg.
     */
    fun uploadAvatar(bytes: ByteArray, mime: String): String {
        val safeMime = when (mime) {
            "image/png" -> "image/png"
            "image/webp" -> "image/webp"
            else -> "image/jpeg"
        }
        val extension = when (safeMime) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
        val multipart = okhttp3.MultipartBody.Builder()
            .setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart(
                "file",
                "profile.$extension",
                bytes.toRequestBody(safeMime.toMediaType()),
            )
            .build()
        return parseUploadedUrl(execute("/api/v1/upload", "POST", multipart = multipart))
    }

    /**
     * The JSON is sent unchanged and the response body is discarded. Errors surface only as
     * exceptions from execute.
     */
    fun updateProfile(json: String) {
        execute("/api/v1/profile", "PUT", json)
    }

    fun community(): CommunitySnapshot = parseCommunity(execute("/api/v1/social"))

    /**
     * The query is URL-encoded as UTF-8, and spaces become '+', so "jean dupont" is sent as
     * search=jean+dupont.
     */
    fun searchMembers(query: String): List<MemberCard> =
        parseMembers(execute("/api/v1/social?search=${URLEncoder.encode(query, Charsets.UTF_8.name())}"))

    fun socialAction(json: String) {
        execute("/api/v1/social", "POST", json)
    }

    fun stats(): StatsSnapshot = parseStats(execute("/api/v1/stats"))

    private fun execute(
        path: String,
        method: String = "GET",
        json: String? = null,
        multipart: okhttp3.MultipartBody? = null,
        authenticated: Boolean = true,
    ): String {
        val url = NutryHosts.resolve(path)
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", "NutryAndroid/1.0")
            .apply {
                // Only authenticated calls ask for the token, so openSession never reads it.
                if (authenticated) {
                    val authToken = token()
                    if (authToken != null) {
                        header("Authorization", "Bearer $authToken")
                    }
                }
            }
            .apply {
                // A multipart body takes precedence over JSON. POST and PUT get an empty JSON body
                // when neither is given, because OkHttp requires a body for them. GET drops any
                // body.
                val requestBody = multipart ?: json?.toRequestBody(jsonType)
                when (method) {
                    "GET" -> get()
                    "POST" -> post(requestBody ?: ByteArray(0).toRequestBody(jsonType))
                    "PUT" -> put(requestBody ?: ByteArray(0).toRequestBody(jsonType))
                    else -> method(method, requestBody)
                }
            }
            .build()

        // The body is read fully before the status checks, so an error response can still supply
        // its message. use closes the response on every path.
        http.newCall(request).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            // Checked before isSuccessful, so an expired session is reported as an
            // UnauthorizedException rather than a generic failure.
            if (response.code == 401) {
                throw UnauthorizedException(serverMessage(payload) ?: "Votre session a expiré. Reconnectez-vous.")
            }
            if (!response.isSuccessful) {
                throw NutryException(serverMessage(payload) ?: "La requête a échoué (${response.code}).")
            }
            return payload
        }
    }

    /**
     * Returns the "error" field only when the payload is a JSON object whose "error" value is a
     * primitive. A non-JSON body, such as an HTML error page, throws during parsing and yields
     * null, so the caller falls back to its default text.
     */
    private fun serverMessage(raw: String): String? =
        try {
            (NutryJson.parseToJsonElement(raw) as? JsonObject)
                ?.get("error")
                ?.primitiveContent()
        } catch (e: Exception) {
            null
        }
}

/**
 * Escapes backslash, quote, newline, carriage return and the other control characters below
 * 0x20 (as \u00XX); a"b becomes "a\"b".
 */
private fun jsonString(value: String): String = buildString {
    append('"')
    value.forEach { character ->
        when (character) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            in '\u0000'..'\u001f' -> append("\\u%04x".format(character.code))
            else -> append(character)
        }
    }
    append('"')
}

/**
 * Objects and arrays give null; only primitives yield their content.
 */
private fun JsonElement.primitiveContent(): String? = (this as? JsonPrimitive)?.content
