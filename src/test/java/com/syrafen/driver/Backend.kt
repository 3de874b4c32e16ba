package com.syrafen.driver

import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.ServerSocket

/**
 * The backend stand-in (stubs/backend.js), started once per test run on a free port, with
 * sonic.backend.url pointed at it; and what a customer app would do there: sign up, put rows in,
 * read them back.
 */
object Backend {
    private val http = OkHttpClient()
    private val gson = Gson()
    val url: String

    init {
        // Each Robolectric sandbox loads this object anew; the first one starts the server for all.
        url = System.getProperty("sonic.backend.url") ?: run {
            val port = ServerSocket(0).use { it.localPort }
            val process = ProcessBuilder("node", "stubs/backend.js", port.toString()).redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            process.inputStream.bufferedReader().readLine()
            "http://127.0.0.1:$port".also { System.setProperty("sonic.backend.url", it) }
        }
    }

    private fun send(method: String, path: String, body: Any?, token: String?): String {
        val request = Request.Builder().url(url + path)
            .method(method, body?.let { gson.toJson(it).toRequestBody("application/json".toMediaType()) })
        if (token != null) request.header("Authorization", "Bearer $token")
        return http.newCall(request.build()).execute().use { it.body!!.string() }
    }

    /** Signs a new user up; the answer is its token and id. */
    fun signUp(email: String, password: String = "secret1"): Pair<String, String> {
        val json = JsonParser.parseString(send("POST", "/auth/v1/signup", mapOf("email" to email, "password" to password), null)).asJsonObject
        return json.get("access_token").asString to json.getAsJsonObject("user").get("id").asString
    }

    val customerToken: String by lazy { signUp("customer-${System.nanoTime()}@example.com").first }

    /** Inserts a row as the customer app would; the answer is its id. */
    fun insert(table: String, row: Map<String, Any?>): String =
        JsonParser.parseString(send("POST", "/rest/v1/$table", row, customerToken)).asJsonArray[0].asJsonObject.get("id").asString

    fun patch(query: String, fields: Map<String, Any?>) {
        send("PATCH", "/rest/v1/$query", fields, customerToken)
    }

    fun rows(query: String): List<Map<String, Any?>> =
        JsonParser.parseString(send("GET", "/rest/v1/$query", null, customerToken)).asJsonArray
            .map { row -> row.asJsonObject.entrySet().associate { (k, v) -> k to (if (v.isJsonNull) null else if (v.isJsonPrimitive) v.asJsonPrimitive.let { if (it.isBoolean) it.asBoolean else if (it.isNumber) it.asDouble else it.asString } else v.toString()) } }

    fun row(table: String, id: String): Map<String, Any?> = rows("$table?id=eq.$id").single()
}
