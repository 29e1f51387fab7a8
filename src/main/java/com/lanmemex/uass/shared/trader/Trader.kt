/*
 * Wraps the client's trader API commands: a blocking candle-history fetch, order create, get,
 * update and delete calls, a cached currency-pair list, and a shared order-book StateFlow for each
 * pair. Order-book flows are created once per pair under a mutex and kept in a map. Each flow
 * starts a background poller that fetches the book about once a second, but only while the flow
 * has subscribers. The poller is cancelled when the subscriber count drops to zero. Background
 * work runs in GlobalScope, so its lifetime is not tied to any caller.
 */
package com.lanmemex.uass.shared.trader

import com.lanmemex.uass.shared.api.ApiAccount
import com.lanmemex.uass.shared.api.TradeListOrderArgs
import com.lanmemex.uass.shared.api.TradeOrderCreationArgs
import com.lanmemex.uass.shared.api.TradeOrders
import com.lanmemex.uass.shared.api.TraderGetBookArgs
import com.lanmemex.uass.shared.api.TraderOrderIdArgs
import com.lanmemex.uass.shared.api.TraderStatsArgs
import com.lanmemex.uass.shared.api.cmdTraderCreateOrder
import com.lanmemex.uass.shared.api.cmdTraderDeleteOrder
import com.lanmemex.uass.shared.api.cmdTraderGetBook
import com.lanmemex.uass.shared.api.cmdTraderGetOrder
import com.lanmemex.uass.shared.api.cmdTraderGetStats
import com.lanmemex.uass.shared.api.cmdTraderListCurrecnyPairs
import com.lanmemex.uass.shared.api.cmdTraderMyOrders
import com.lanmemex.uass.shared.api.cmdTraderUpdateOrder
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import net.sergeych.mp_logger.LogTag
import net.sergeych.mp_logger.exception
import net.sergeych.mp_logger.info
import net.sergeych.mp_tools.CachedRefreshingValue
import unnamed.Now
import kotlin.random.Random

/**
 * Work with trader API on the client
 */
object Trader: LogTag("XCHG") {

    /** Fetches the sticks of [interval] from [start] to [end] (now when null), newest first; it blocks. */
    fun getHistory(currencyPair: CurrencyPair, start: Instant, end: Instant?, interval: HistoryInterval): CandleStickSeries {
        // last is the start of the period that contains end, or now when end is null. count is the
        // number of periods from start's period to last, both included. For example, with an
        // hourly interval, start 10:30 and end 13:10, last is 13:00 and count is
        // (13:00-10:00)/1h+1 = 4.
        val last = interval.periodAt(end ?: Now()).startsAt
        val count = ((last - interval.periodAt(start).startsAt) / interval.duration).toInt() + 1
        // runBlocking holds the calling thread until the stats command returns, so a caller on a
        // UI or event thread stalls for the whole request.
        return runBlocking {
            CandleStickSeries(currencyPair, interval, cmdTraderGetStats(TraderStatsArgs(currencyPair, last, StatSampleRate(interval), count)).sticks)
        }
    }

    /**
     * Do not cache it outside!
     */
    private val orderbookMutex = Mutex()
    /**
     * Keys are currencyPair.toString(), so pairs with the same string form share one flow. Entries
     * are never removed, so each pair keeps its flow and its collector coroutine for as long as
     * the object lives.
     */
    private val orderbooks = mutableMapOf<String, StateFlow<OrderbookSnapshot?>>()

    /**
     * Get a flow that reports the order book for the currency pair, getting it only when needed and cancelling it
     * when no more needed.
     *
     * @return cached [StateFlow] to take the book information, it starts to be update when the first subscriber
     * appears and stops when the last unsubscribes.
     */
    suspend fun orderbookFor(currencyPair: CurrencyPair): StateFlow<OrderbookSnapshot?> {
        // Holding the mutex makes getOrPut atomic across coroutines. Concurrent first calls for
        // the same pair therefore get one flow rather than two flows, each with its own poller.
        return orderbookMutex.withLock {
            orderbooks.getOrPut(currencyPair.toString()) {
                createSnapshotsFlow(currencyPair)
            }
        }
    }

    private fun createSnapshotsFlow(currencyPair: CurrencyPair): MutableStateFlow<OrderbookSnapshot?> {
        info { "creor-1" }
        // job is non-null while a poller runs. lastInstant holds the createdAt of the last
        // published snapshot, is sent with each request, and survives poller restarts.
        var job: Job? = null
        var lastInstant: Instant? = null
        val sf = MutableStateFlow<OrderbookSnapshot?>(null)
        info { "sf: $sf" }
        GlobalScope.launch {
            // This collector never completes, so the coroutine stays alive even when nobody
            // watches the book.
            sf.subscriptionCount.collect { count ->
                if( count > 0 && job == null ) {
                    // collection started
                    info { "starting orderbook watcher $currencyPair" }
                    job = GlobalScope.launch {
                        try {
                            while(isActive) {
                                try {
                                    val st = cmdTraderGetBook(TraderGetBookArgs(currencyPair, lastInstant))
                                    // Only a snapshot with a new createdAt replaces the value, so
                                    // subscribers are not woken for an unchanged book.
                                    if (lastInstant != st.createdAt) {
                                        lastInstant = st.createdAt
                                        sf.value = st
                                    }

                                } catch (t: Throwable) {
                                    // A failed fetch is logged and polling carries on after the
                                    // usual one-second pause.
                                    exception { "failed to get orderbook for $currencyPair" to t }
                                }
                                // When the job is cancelled, delay throws CancellationException,
                                // which the outer catch absorbs so the poller ends quietly.
                                delay(1000)
                            }
                        } catch (_: CancellationException) {}
                    }
                }
                else if( count < 1 && job != null ) {
                    info { "cancelling orderbook watcher $currencyPair" }
                    // Cancelling leaves sf.value in place, so the next subscriber sees the last
                    // snapshot until the restarted poller publishes a newer one.
                    job?.cancel()
                    job = null
                }
            }
        }

        return sf
    }


    private val cachedCurrencyPairs = CachedRefreshingValue(50_000) { cmdTraderListCurrecnyPairs().currencyPairs }

    suspend fun currencyPairs() = cachedCurrencyPairs.get()

    @Deprecated("uses Stats().flow() instead")
    fun getFlow(currencyPair: CurrencyPair,interval: HistoryInterval): SharedFlow<CandleStickEvent> =
        getTestFlow(currencyPair,interval)

    fun getTestFlow(currencyPair: CurrencyPair,interval: HistoryInterval): SharedFlow<CandleStickEvent> {
        val flow = MutableSharedFlow<CandleStickEvent>(1024, 1024)

        GlobalScope.launch {
            var start = Clock.System.now()
            // The first stick is centred on a random value in [17.0, 211.2). Each later stick is
            // centred on the previous stick's median, or on 0.0 when that is null.
            var stick = CandleStick.randomAround(Random.nextDouble(17.0,211.2))
            while (isActive) {
                // Suspends until at least one subscriber exists. start does not advance while
                // waiting, so after a pause the event times fall behind the wall clock.
                flow.subscriptionCount.first { it > 0 }
                flow.emit(
                    CandleStickEvent(
                        currencyPair = currencyPair,
                        time = start,
                        interval = interval,
                        data = stick,
                    )
                )
                delay(interval.duration)
                start += interval.duration
                stick = CandleStick.randomAround(stick.median ?: 0.0)
            }
        }

        return flow.asSharedFlow()
    }

    suspend fun createOrder(
        currencyPair: CurrencyPair,
        isBuy: Boolean,
        amount: BigDecimal,
        limit: BigDecimal?,
        stop: String?,
        allOrNothing: Boolean,
        buyAccount: ApiAccount,
        sellAccount: ApiAccount,
        expiresAt: Instant
    ): TradeOrder =
        cmdTraderCreateOrder(TradeOrderCreationArgs(
            currencyPair,
            isBuy,
            amount,
            limit,
            stop,
            allOrNothing,
            buyAccount.id,
            sellAccount.id,
            expiresAt
        ))

    /**
     * Only the order's id is sent, and the server's current version of the order is returned.
     */
    suspend fun refreshOrder(tradeOrder: TradeOrder): TradeOrder {
        return cmdTraderGetOrder(TraderOrderIdArgs(tradeOrder.id))
    }

    suspend fun updateOrder(tradeOrder: TradeOrder): TradeOrder {
        return cmdTraderUpdateOrder(tradeOrder)
    }

    suspend fun removeOrder(tradeOrder: TradeOrder): TradeOrder {
        return cmdTraderDeleteOrder(TraderOrderIdArgs(tradeOrder.id))
    }

    /**
     * By default there is no beforeId, orders are not restricted to active ones, and the page size
     * is 50. Note that limit is passed to TradeListOrderArgs before onlyActive, the reverse of the
     * parameter order.
     */
    suspend fun getOrders(currencyPair: CurrencyPair, beforeId: Long? =null,onlyActive: Boolean=false,limit: Int=50): TradeOrders =
        cmdTraderMyOrders(TradeListOrderArgs(currencyPair, beforeId, limit,onlyActive))

}
