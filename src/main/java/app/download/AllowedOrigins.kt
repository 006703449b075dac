package app.download

import android.net.Uri

/** The origins (scheme://authority) whose pages may save files. */
class AllowedOrigins(val origins: Set<String>) {
    fun isAllowed(url: String?): Boolean = url != null && origins.contains(origin(url))

    companion object {
        fun origin(url: String): String = Uri.parse(url).let { it.scheme + "://" + it.authority }
    }
}
