package com.syrafen.driver.data

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.time.Instant

// The backend: an auth part (/auth/v1) and a REST layer over its tables (/rest/v1). Its base URL is
// the system property sonic.backend.url.
private val http = OkHttpClient()
private val gson = Gson()
private val jsonType = "application/json".toMediaType()

private fun baseUrl(): String = System.getProperty("sonic.backend.url", "http://127.0.0.1:54321")

/** The status code and body of the answer, or null when the server can't be reached. */
private suspend fun call(method: String, path: String, body: String?, token: String?): Pair<Int, String>? =
    withContext(Dispatchers.IO) {
        val request = Request.Builder().url(baseUrl() + path).method(method, body?.toRequestBody(jsonType))
        if (token != null) request.header("Authorization", "Bearer $token")
        try {
            http.newCall(request.build()).execute().use { it.code to it.body!!.string() }
        } catch (e: IOException) {
            null
        }
    }

/** Rows of a table query such as "drivers?id=eq.1"; none when the call fails. */
private suspend inline fun <reified T> rows(query: String, token: String): List<T> {
    val (code, text) = call("GET", "/rest/v1/$query", null, token) ?: return emptyList()
    return if (code == 200) gson.fromJson(text, TypeToken.getParameterized(List::class.java, T::class.java).type) else emptyList()
}

private suspend fun apiPost(table: String, row: Map<String, Any?>, token: String): Boolean =
    call("POST", "/rest/v1/$table", gson.toJson(row), token)?.first in 200..299

/** Merges json into every row that the filters of path select; true when the server took it. */
suspend fun apiPatch(path: String, json: String, token: String): Boolean =
    call("PATCH", "/rest/v1/$path", json, token)?.first in 200..299

/** The current time, ISO-8601 in UTC. */
fun isoNow(): String = Instant.now().toString()

// ── Auth ──

/** A token and uid on success; otherwise the server's message, or null when it can't be reached. */
data class DriverAuthResult(val token: String?, val uid: String?, val error: String?)

fun phoneToEmail(digits: String): String = "$digits@driver.sonic.app"

private suspend fun auth(path: String, digits: String, password: String): DriverAuthResult {
    val body = gson.toJson(mapOf("email" to phoneToEmail(digits), "password" to password))
    val (code, text) = call("POST", path, body, null) ?: return DriverAuthResult(null, null, null)
    val json = JsonParser.parseString(text).asJsonObject
    if (code == 200) {
        return DriverAuthResult(json.get("access_token").asString, json.getAsJsonObject("user").get("id").asString, null)
    }
    return DriverAuthResult(null, null, json.get("msg")?.asString)
}

suspend fun driverSignInByPhone(digits: String, password: String): DriverAuthResult =
    auth("/auth/v1/token?grant_type=password", digits, password)

suspend fun driverSignUp(digits: String, password: String): DriverAuthResult =
    auth("/auth/v1/signup", digits, password)

// ── Drivers ──

/** Null when the driver has no profile yet. */
suspend fun fetchDriverProfile(uid: String, token: String): DriverProfile? =
    rows<DriverProfile>("drivers?id=eq.$uid", token).firstOrNull()

suspend fun registerDriver(
    uid: String, name: String, phone: String, email: String, idCard: String, plate: String,
    photoBase64: String?, token: String
): Boolean = apiPost(
    "drivers",
    mapOf(
        "id" to uid, "uid" to uid, "name" to name, "phone" to phone, "email" to email,
        "id_card_number" to idCard, "vehicle_plate" to plate, "photo_base64" to photoBase64
    ),
    token
)

suspend fun toggleDriverOnline(driverId: String, online: Boolean, token: String): Boolean =
    apiPatch("drivers?id=eq.$driverId", gson.toJson(mapOf("is_online" to online)), token)

suspend fun pushDriverGps(driverId: String, orderId: String, lat: Double, lng: Double, token: String) {
    apiPatch("drivers?id=eq.$driverId", gson.toJson(mapOf("lat" to lat, "lng" to lng)), token)
    apiPatch("delivery_orders?id=eq.$orderId", gson.toJson(mapOf("driver_lat" to lat, "driver_lng" to lng)), token)
}

// ── Orders ──

suspend fun fetchPendingOrders(token: String): List<DriverOrder> =
    rows("delivery_orders?status=eq.pending&order=created_at.desc", token)

suspend fun fetchActiveOrders(driverId: String, token: String): List<DriverOrder> = rows(
    "delivery_orders?driver_id=eq.$driverId&status=in.(accepted,at_store,picked_up,on_the_way,delivered)&order=created_at.desc",
    token
)

/** Today's (UTC) finished trips of the driver and the sum of their totals. */
suspend fun fetchTodayStats(driverId: String, token: String): Pair<Int, Double> {
    val today = isoNow().take(10)
    val done = rows<DriverOrder>("delivery_orders?driver_id=eq.$driverId&status=in.(delivered,cash_returned)", token)
        .filter { it.created_at.startsWith(today) }
    return done.size to done.sumOf { it.total }
}

/** Only a pending order can be taken, so two drivers can't both accept one. */
suspend fun acceptOrder(orderId: String, driverId: String, token: String): Boolean = apiPatch(
    "delivery_orders?id=eq.$orderId&status=eq.pending",
    gson.toJson(mapOf("status" to "accepted", "driver_id" to driverId, "accepted_at" to isoNow())),
    token
)

suspend fun markOrderPickedUp(orderId: String, token: String): Boolean = apiPatch(
    "delivery_orders?id=eq.$orderId",
    gson.toJson(mapOf("status" to "picked_up", "picked_up_at" to isoNow())),
    token
)

private val statusTimeColumn = mapOf(
    "accepted" to "accepted_at", "at_store" to "arrived_store_at", "picked_up" to "picked_up_at",
    "on_the_way" to "picked_up_at", "delivered" to "delivered_at", "cash_returned" to "cash_returned_at"
)

/** Sets the status with its time stamp, and the driver's position when one is given. */
suspend fun updateDriverOrderStatus(orderId: String, status: String, lat: Double?, lng: Double?, token: String): Boolean {
    val fields = mutableMapOf<String, Any>("status" to status)
    statusTimeColumn[status]?.let { fields[it] = isoNow() }
    if (status == "delivered") fields["cash_collected"] = true
    if (lat != null && lng != null) {
        fields["driver_lat"] = lat
        fields["driver_lng"] = lng
    }
    return apiPatch("delivery_orders?id=eq.$orderId", gson.toJson(fields), token)
}

// ── Chat ──

suspend fun fetchChatMessages(orderId: String, token: String): List<ChatMessage> =
    rows("chat_messages?order_id=eq.$orderId&order=created_at.asc", token)

/** Marks read what the other side sent; role is the reader's own. */
suspend fun markMessagesRead(orderId: String, role: String, token: String): Boolean = apiPatch(
    "chat_messages?order_id=eq.$orderId&sender_role=neq.$role&is_read=eq.false",
    gson.toJson(mapOf("is_read" to true)),
    token
)

/** Messages of the other side that the reader with this role has not read. */
suspend fun countUnreadMessages(orderId: String, role: String, token: String): Int =
    rows<ChatMessage>("chat_messages?order_id=eq.$orderId&sender_role=neq.$role&is_read=eq.false", token).size

suspend fun sendChatMessage(
    orderId: String, senderId: String, senderName: String, role: String, message: String, token: String
): Boolean = apiPost(
    "chat_messages",
    mapOf(
        "order_id" to orderId, "sender_role" to role, "sender_id" to senderId,
        "sender_name" to senderName, "message" to message, "is_read" to false
    ),
    token
)
