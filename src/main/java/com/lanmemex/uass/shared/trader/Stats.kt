package com.lanmemex.uass.shared.trader

import com.lanmemex.uass.shared.api.TraderStatsArgs
import com.lanmemex.uass.shared.api.cmdTraderGetStats
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Instant
import net.sergeych.mptools.globalLaunch

/**
 * Maintain market statistics as a flow. In fact, it is a cache to quickly access the statistics. We save traffic and
 * reduce internet load, as we operate limited local history and refresh it only each period.
 */
class Stats private constructor(
    val currencyPair: CurrencyPair,
    val rate: StatSampleRate,
    val length: Int,
) {

    /**
     * Returns true only when sticks changed and should be republished.
     */
    suspend fun fill(): Boolean {
        // after missed periods, reload the whole range
        val current = rate.unit.closestInPast()
        if (lastPeriod.endsAt < current.startsAt) {
            sticks.clear()
            lastPeriod = current
        }
        // we have to load or refill
        if( sticks.size >= length) {
            // there could be the situation when new stick should be added
            // only if a new rate is expired.
            if( lastPeriod != current) {
                load(current.startsAt, 1).firstOrNull()?.let {
                    // Accept the stick only if it starts at or after the end of the last known
                    // period; otherwise lastPeriod stays unchanged and the next poll asks again.
                    if (it.first >= lastPeriod.endsAt) {
                        // Newest stick is kept at index 0, so dropping the last one removes the
                        // oldest and keeps the size at length.
                        sticks.removeLast()
                        sticks.add(0, it)
                        lastPeriod = current
                        return true
                    }
                }
            }
        }
        else {
            // length is not filled yet...
            sticks.clear()
            // If the server returns fewer than length sticks, every later call reloads the whole
            // range and reports a change.
            sticks.addAll(load(lastPeriod.startsAt, length))
            return true
        }
        return false
    }

    internal val sticks = mutableListOf<Pair<Instant, CandleStick>>()
    private var  lastPeriod = rate.unit.closestInPast()

    private var cachedFlow: MutableStateFlow<List<Pair<Instant, CandleStick>>>? = null

    private suspend fun load(from: Instant, count: Int): List<Pair<Instant, CandleStick>> {
        return cmdTraderGetStats(
            TraderStatsArgs(currencyPair = currencyPair, from = from, by = rate, count = count)
        ).sticks
    }

    private suspend fun flow(): MutableStateFlow<List<Pair<Instant, CandleStick>>> {
        return mutex.withLock {
            fill()
            cachedFlow ?: let {
                val flow = MutableStateFlow(sticks.toList())
                cachedFlow = flow
                // this is the feeder
                globalLaunch{
                    while (isActive) {
                        delay(5000)
                        flow.subscriptionCount.first { it > 0 }
                        if (runCatching { fill() }.getOrDefault(false)) {
                            // Publish a copy so collectors never see the list this loop keeps
                            // changing.
                            flow.value = sticks.toList()
                        }
                    }
                }
                flow

            }
        }
    }

    companion object {
        /**
         * Every call builds a new Stats with its own feeder polling every 5 seconds while collected.
         */
        suspend fun flowOf(
            currencyPair: CurrencyPair,
            rate: StatSampleRate,
            length: Int
        ): MutableStateFlow<List<Pair<Instant, CandleStick>>> =
            Stats(currencyPair, rate, length).flow()
    }

    private val mutex = Mutex()
}
