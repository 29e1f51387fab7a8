@file:UseSerializers(BigDecimalSerializer::class)

package com.lanmemex.uass.shared.trader

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.lanmemex.uass.shared.api.BigDecimalSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.*
import unnamed.Now
import kotlin.math.*
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

@Serializable
data class CurrencyPair(val base: String, val quote: String)

/** [endsAt] is exclusive. */
data class Period(val startsAt: Instant, val endsAt: Instant)

enum class HistoryInterval(val duration: Duration) {
    Minute(1.minutes), Hour(60.minutes), Day(1440.minutes);

    /** The period of this length, aligned to the epoch, that holds [time]. */
    fun periodAt(time: Instant): Period =
        Instant.fromEpochMilliseconds(time.toEpochMilliseconds().let { it - it.mod(duration.inWholeMilliseconds) })
            .let { Period(it, it + duration) }

    fun closestInPast(): Period = periodAt(Now())
}

@Serializable
data class StatSampleRate(val unit: HistoryInterval)

/** Prices of one period, all null when nothing traded in it. */
@Serializable
data class CandleStick(val open: Double?, val close: Double?, val high: Double?, val low: Double?, val volume: Double) {
    val median: Double? get() = if (high != null && low != null) (high + low) / 2 else null

    companion object {
        /** A random stick within 5% (at least 0.05) of [price]. */
        fun randomAround(price: Double): CandleStick {
            val spread = max(abs(price), 1.0) * 0.05
            val (open, close) = List(2) { price + Random.nextDouble(-spread, spread) }
            val high = max(open, close) + Random.nextDouble(spread)
            return CandleStick(open, close, high, min(open, close) - Random.nextDouble(spread), Random.nextDouble(100.0))
        }
    }
}

data class CandleStickEvent(val currencyPair: CurrencyPair, val time: Instant, val interval: HistoryInterval, val data: CandleStick)

data class CandleStickSeries(val currencyPair: CurrencyPair, val interval: HistoryInterval, val sticks: List<Pair<Instant, CandleStick>>)

/** Active orders' (price, amount) summed per price: bids highest first, asks lowest first. */
@Serializable
data class OrderbookSnapshot(
    val currencyPair: CurrencyPair, val createdAt: Instant, val bids: List<Pair<BigDecimal, BigDecimal>>, val asks: List<Pair<BigDecimal, BigDecimal>>,
)

/** An order as the service keeps it: [amount] is what is left to trade. */
@Serializable
data class TradeOrder(
    val id: Long, val currencyPair: CurrencyPair, val isBuy: Boolean, val amount: BigDecimal, val limit: BigDecimal?,
    val stop: String?, val allOrNothing: Boolean, val buyAccountId: Long, val sellAccountId: Long, val expiresAt: Instant,
    val isActive: Boolean,
)
