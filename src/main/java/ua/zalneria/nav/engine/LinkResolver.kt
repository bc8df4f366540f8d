package ua.zalneria.nav.engine

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/** Follows a shared short map link's redirects to the map URL it stands for. */
object LinkResolver {
    private const val MAX_HOPS = 8
    private val SHORT_HOSTS = setOf("maps.app.goo.gl", "goo.gl")

    /**
     * Where short links are asked instead of their own host, e.g. the feed stand-in
     * (-Dzalneria.shortlink.url=http://127.0.0.1:8090); null asks the link's host.
     */
    @Volatile var shortLinkServer: String? = System.getProperty("zalneria.shortlink.url")

    private val client = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Blocking. Hops within the short-link server are followed; the first URL elsewhere is the
     * map URL and is returned without being fetched. Null when the chain breaks off.
     */
    fun resolve(url: String): String? {
        var cur = url.toHttpUrlOrNull() ?: return null
        repeat(MAX_HOPS) {
            val ask = shortLinkServer?.takeIf { cur.host in SHORT_HOSTS }
                ?.let { (it.trimEnd('/') + cur.encodedPath + (cur.encodedQuery?.let { q -> "?$q" } ?: "")).toHttpUrlOrNull() }
                ?: cur
            client.newCall(Request.Builder().url(ask).header("User-Agent", "zalneria-nav").build()).execute().use { r ->
                if (!r.isRedirect) return if (r.isSuccessful) cur.toString() else null
                val next = r.header("Location")?.let { ask.resolve(it) } ?: return null
                if (next.host != ask.host && next.host !in SHORT_HOSTS) return next.toString()
                cur = next
            }
        }
        return null
    }
}
