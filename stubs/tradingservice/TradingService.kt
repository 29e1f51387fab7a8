// Stand-in for the trading service, a server that cannot be had here: orders in memory, matching, book and sticks.
package tradingservice

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.lanmemex.uass.shared.api.*
import com.lanmemex.uass.shared.trader.*
import com.sun.net.httpserver.HttpServer
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import unnamed.Now
import java.net.InetSocketAddress

class TradingService(port: Int, private val pairs: List<CurrencyPair>) {
    private class Trade(val currencyPair: CurrencyPair, val time: Instant, val price: Double, val amount: Double)

    private val orders = mutableListOf<TradeOrder>()
    private val trades = mutableListOf<Trade>()
    private val changedAt = pairs.associateWith { Now() }.toMutableMap()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val port get() = server.address.port

    init {
        server.createContext("/api/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val (status, text) = runCatching { answer(exchange.requestURI.path.removePrefix("/api/"), body) }
                .fold({ 200 to it }, { 400 to (it.message ?: it.toString()) })
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(text.encodeToByteArray()) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private inline fun <reified A, reified R> handle(body: String, command: (A) -> R) =
        Json.encodeToString(command(Json.decodeFromString<A>(body)))

    private fun answer(command: String, body: String): String = when (command) {
        "traderListCurrencyPairs" -> Json.encodeToString(TraderCurrencyPairs(pairs))
        "traderCreateOrder" -> handle(body, ::create)
        "traderGetOrder" -> handle(body) { args: TraderOrderIdArgs -> order(args.id) }
        "traderUpdateOrder" -> handle(body) { sent: TradeOrder -> order(sent.id); put(sent) }
        "traderDeleteOrder" -> handle(body) { args: TraderOrderIdArgs -> put(order(args.id).copy(isActive = false)) }
        "traderMyOrders" -> handle(body) { args: TradeListOrderArgs ->
            TradeOrders(orders.asReversed().filter {
                it.currencyPair == args.currencyPair && it.id < (args.beforeId ?: Long.MAX_VALUE) && (it.isActive || !args.onlyActive)
            }.take(args.limit))
        }
        "traderGetBook" -> handle(body) { args: TraderGetBookArgs -> book(args.currencyPair) }
        "traderGetStats" -> handle(body, ::stats)
        else -> throw NoSuchElementException("unknown command $command")
    }

    private fun order(id: Long) = orders.getOrNull(id.toInt() - 1) ?: throw NoSuchElementException("no order $id")

    private fun put(order: TradeOrder) = order.also {
        orders[it.id.toInt() - 1] = it
        changedAt[it.currencyPair] = Now()
    }

    private fun TradeOrder.fill(traded: BigDecimal) = (amount - traded).let { copy(amount = it, isActive = it > BigDecimal.ZERO) }

    /** Trades the new order with the best crossing opposite one, at that one's limit, while any amount is left. */
    private fun create(args: TradeOrderCreationArgs): TradeOrder {
        var order = with(args) {
            TradeOrder(orders.size + 1L, currencyPair, isBuy, amount, limit, stop, allOrNothing, buyAccountId, sellAccountId, expiresAt, true)
        }
        orders += order
        while (order.isActive) {
            val best = orders.filter { it.isActive && it.currencyPair == order.currencyPair && it.isBuy != order.isBuy && it.limit != null }
                .sortedBy { it.limit!! }.let { if (order.isBuy) it.firstOrNull() else it.lastOrNull() } ?: break
            val price = best.limit!!
            val limit = order.limit
            if (limit != null && (if (order.isBuy) limit < price else limit > price)) break
            val amount = minOf(order.amount, best.amount)
            trades += Trade(order.currencyPair, Now(), price.doubleValue(false), amount.doubleValue(false))
            put(best.fill(amount))
            order = order.fill(amount)
        }
        return put(order)
    }

    private fun book(pair: CurrencyPair): OrderbookSnapshot {
        val (bids, asks) = orders.filter { it.isActive && it.currencyPair == pair && it.limit != null }.partition { it.isBuy }.toList()
            .map { side -> side.groupBy { it.limit!! }.map { (price, at) -> price to at.map { it.amount }.reduce { x, y -> x + y } } }
            .map { side -> side.sortedBy { it.first } }
        return OrderbookSnapshot(pair, changedAt.getValue(pair), bids.reversed(), asks)
    }

    private fun stats(args: TraderStatsArgs) = TraderStats(List(args.count) { i ->
        val period = args.by.unit.periodAt(args.from - args.by.unit.duration * i)
        val inside = trades.filter { it.currencyPair == args.currencyPair && it.time in period.startsAt..<period.endsAt }
        val prices = inside.map { it.price }
        period.startsAt to CandleStick(prices.firstOrNull(), prices.lastOrNull(), prices.maxOrNull(), prices.minOrNull(), inside.sumOf { it.amount })
    })
}

/** Starts the stand-in on loopback: `<port> <base/quote>...`. */
fun main(args: Array<String>) {
    val pairs = args.drop(1).map { it.split("/").let { (base, quote) -> CurrencyPair(base, quote) } }
    println("trading service stand-in at http://localhost:${TradingService(args[0].toInt(), pairs).start().port} with $pairs")
}
