// Stand-in for net.sergeych's mp_tools CachedRefreshingValue, which no registry here serves.
package net.sergeych.mp_tools

/** Gives the last value of [producer] while it is younger than [millis], else calls [producer] again. */
class CachedRefreshingValue<T : Any>(private val millis: Long, private val producer: suspend () -> T) {
    private var cached: Pair<T, Long>? = null

    suspend fun get(): T =
        cached?.takeIf { System.currentTimeMillis() - it.second < millis }?.first
            ?: producer().also { cached = it to System.currentTimeMillis() }
}
