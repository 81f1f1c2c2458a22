package fr.tornezo.nutry.data

import java.net.URI

object NutryHosts {
    const val PRODUCTION_HOST = "server.homelab.example"
    /** Server root; the JVM property nutry.baseUrl points runs and tests at another allowed host. */
    val BASE_URL = System.getProperty("nutry.baseUrl") ?: "https://$PRODUCTION_HOST:8443"

    /**
     * Any URI parse failure counts as not allowed.
     */
    fun isAllowed(url: String): Boolean = runCatching {
        val uri = URI(url)
        isAllowed(uri.scheme, uri.host)
    }.getOrDefault(false)

    fun isAllowed(scheme: String?, host: String?): Boolean {
        val normalizedHost = host?.lowercase()?.trim().orEmpty()
        if (normalizedHost.isEmpty()) return false

        val isLocalHost = normalizedHost == "localhost" || normalizedHost == "127.0.0.1"
        val isProductionHost = normalizedHost == PRODUCTION_HOST
        if (!isLocalHost && !isProductionHost) return false

        val protocol = scheme?.lowercase()
        return if (isLocalHost) protocol == "http" || protocol == "https" else protocol == "https"
    }

    /**
     * "api/v1/stats" and "/api/v1/stats" both become BASE_URL + "/api/v1/stats". An allowed
     * absolute URL under /api/ keeps its raw path and query but is moved onto BASE_URL's origin.
     * Any other absolute URL is kept as is and left to the final check.
     */
    fun resolve(path: String): String {
        val resolved = when {
            path.startsWith("https://") || path.startsWith("http://") -> {
                val uri = URI(path)
                if (uri.path?.startsWith("/api/") == true && isAllowed(uri.scheme, uri.host)) {
                    val query = uri.rawQuery?.let { "?$it" }.orEmpty()
                    "$BASE_URL${uri.rawPath}$query"
                } else {
                    path
                }
            }
            path.startsWith("/") -> "$BASE_URL$path"
            else -> "$BASE_URL/$path"
        }

        // The check also covers BASE_URL itself, so a nutry.baseUrl value naming another host
        // makes every request fail here.
        if (!isAllowed(resolved)) {
            val reportedHost = runCatching { URI(resolved).host }.getOrDefault(resolved)
            throw NutryException("Destination réseau refusée par Nutry ($reportedHost).")
        }
        return resolved
    }
}
