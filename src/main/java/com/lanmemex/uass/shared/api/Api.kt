/*
 * Client half of the service's JSON-over-HTTP API: argument and result types, a BigDecimal
 * serializer applied file-wide by UseSerializers, and one cmd function per command. Each cmd
 * function passes a command name and argument to call. call posts the argument as JSON, checks the
 * status and decodes the body into the result type the caller declares.
 */
@file:UseSerializers(BigDecimalSerializer::class)

package com.lanmemex.uass.shared.api

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.lanmemex.uass.shared.trader.*
import kotlinx.coroutines.future.await
import kotlinx.datetime.Instant
import kotlinx.serialization.*
import kotlinx.serialization.descriptors.*
import kotlinx.serialization.encoding.*
import kotlinx.serialization.json.Json
import java.net.URI
import java.net.http.*

object BigDecimalSerializer : KSerializer<BigDecimal> {
    override val descriptor = PrimitiveSerialDescriptor("BigDecimal", PrimitiveKind.STRING)
    // toStringExpanded writes the number without an exponent, so parseString in deserialize reads
    // back the same value; for example, 1.5 travels as "1.5".
    override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeString(value.toStringExpanded())
    override fun deserialize(decoder: Decoder): BigDecimal = BigDecimal.parseString(decoder.decodeString())
}

@Serializable
data class ApiAccount(val id: Long)

/** Asks for [count] sticks of [by]'s unit, newest first, from the one that holds [from]. */
@Serializable
data class TraderStatsArgs(val currencyPair: CurrencyPair, val from: Instant, val by: StatSampleRate, val count: Int)

@Serializable
data class TraderStats(val sticks: List<Pair<Instant, CandleStick>>)

@Serializable
data class TradeListOrderArgs(val currencyPair: CurrencyPair, val beforeId: Long?, val limit: Int, val onlyActive: Boolean)

@Serializable
data class TradeOrderCreationArgs(
    val currencyPair: CurrencyPair, val isBuy: Boolean, val amount: BigDecimal, val limit: BigDecimal?, val stop: String?,
    val allOrNothing: Boolean, val buyAccountId: Long, val sellAccountId: Long, val expiresAt: Instant,
)

@Serializable
data class TraderGetBookArgs(val currencyPair: CurrencyPair, val lastCreatedAt: Instant?)

@Serializable
data class TraderOrderIdArgs(val id: Long)

@Serializable
data class TradeOrders(val orders: List<TradeOrder>)

@Serializable
data class TraderCurrencyPairs(val currencyPairs: List<CurrencyPair>)

private val http = HttpClient.newHttpClient()

/** POSTs [args] as JSON to `<uass.url>/api/<command>`; an error status throws with the service's message. */
private suspend inline fun <reified A, reified R> call(command: String, args: A): R {
    /**
     * The property is read on every call, so it can be set or changed after start-up, as the tests
     * do with their own port. When it is unset, localhost:8700 is used.
     */
    val uri = URI("${System.getProperty("uass.url", "http://localhost:8700")}/api/$command")
    val request = HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(Json.encodeToString(args))).build()
    val response = http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
    /**
     * Any status other than 200 throws IllegalStateException with the raw response body as its
     * message. This is how service errors such as "no order 9" reach the caller.
     */
    check(response.statusCode() == 200) { response.body() }
    return Json.decodeFromString(response.body())
}

suspend fun cmdTraderGetStats(args: TraderStatsArgs): TraderStats = call("traderGetStats", args)

suspend fun cmdTraderGetBook(args: TraderGetBookArgs): OrderbookSnapshot = call("traderGetBook", args)

/**
 * This command takes no argument, so Unit is sent in its place.
 */
suspend fun cmdTraderListCurrecnyPairs(): TraderCurrencyPairs = call("traderListCurrencyPairs", Unit)

suspend fun cmdTraderCreateOrder(args: TradeOrderCreationArgs): TradeOrder = call("traderCreateOrder", args)

suspend fun cmdTraderGetOrder(args: TraderOrderIdArgs): TradeOrder = call("traderGetOrder", args)

suspend fun cmdTraderUpdateOrder(order: TradeOrder): TradeOrder = call("traderUpdateOrder", order)

suspend fun cmdTraderDeleteOrder(args: TraderOrderIdArgs): TradeOrder = call("traderDeleteOrder", args)

suspend fun cmdTraderMyOrders(args: TradeListOrderArgs): TradeOrders = call("traderMyOrders", args)
