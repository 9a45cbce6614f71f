package com.calbetro.rtc

/** Failover classification for [AppCloudProxy.AUTO]. Only failures that look like transport
 * problems are retryable; auth, permission, token and already-active errors are not. */
object ProxyPolicy {
    private val NOT_NETWORK = Regex(
        "401|403|unauthori[sz]ed|forbidden|permission|invalid token|token is expired|not allowed|already",
        RegexOption.IGNORE_CASE,
    )
    private val NETWORK = Regex(
        "time[d ]?out|timeout|network|transport|\\bice\\b|connection|connect|unreachable|socket|peer",
        RegexOption.IGNORE_CASE,
    )

    fun shouldRetry(mode: AppCloudProxy, error: Throwable): Boolean {
        // Only AUTO mode fails over.
        if (mode != AppCloudProxy.AUTO) return false
        val text = buildString {
            var t: Throwable? = error
            while (t != null) {
                append(t.javaClass.simpleName).append(' ').append(t.message ?: "").append(' ')
                // Walks the cause chain; takeIf stops on an exception that is its own cause.
                t = t.cause.takeIf { it !== t }
            }
        }
        return isRetryable(text)
    }

    /**
     * Non-network matches win: text containing both "forbidden" and "connection" is not retried.
     */
    fun isRetryable(text: String): Boolean = !NOT_NETWORK.containsMatchIn(text) && NETWORK.containsMatchIn(text)
}
