/*
 * Stand-in for the shop's REST API server (shared/api.md), which can't be had here. It serves the
 * calls the app makes, on loopback at the port of R.string.api_url, from the shop's data in
 * stubs/data.json; users, their linked cards and the coupons issued to them are kept in memory as
 * they are sent. Errors come back in the body the app reads: {"error":{"code","message"}}.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class ApiServer(private val port: Int, dataFile: File = File("stubs/data.json")) {
    private class ApiError(val status: Int, val code: String, message: String) : Exception(message)

    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val base = "http://127.0.0.1:$port"
    /** Users by uuid, as they were sent. */
    val users = ConcurrentHashMap<String, JsonObject>()
    private val coupons = ConcurrentHashMap<String, JsonObject>()
    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private lateinit var server: HttpServer

    fun start(): ApiServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val p = ex.requestURI.path.trim('/').split('/')
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        when (p[0]) {
            "images" -> send(ex, 200, "image/png", image(p.at(1)))
            "pages" -> send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>${content(p.at(1))["title"].asString}</h1></body></html>".toByteArray())
            else -> {
                val (status, json) = try {
                    200 to route(ex.requestMethod + " " + p.take(2).joinToString("/"), p, body)
                } catch (e: ApiError) {
                    e.status to JsonObject().apply { add("error", JsonObject().apply { addProperty("code", e.code); addProperty("message", e.message) }) }
                }
                send(ex, status, "application/json; charset=utf-8", Gson().toJson(json).toByteArray())
            }
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(route: String, p: List<String>, body: String): Any = when (route) {
        "GET v1/navimenu" -> appKey(p.at(2)).let { keyed(data.getAsJsonArray("navimenu"), "icon") }
        "GET v1/contents" -> if (p.at(2) == "data") {
            appKey(p.at(4)); user(p.at(5)); contentData(p.at(3))
        } else {
            appKey(p.at(3)); contentsList(p.at(2), p.at(4).also { user(it) })
        }
        "POST v1/coupon" -> { appKey(p.at(3)); user(p.at(4)); coupon(p.at(2), p.at(4)) }
        "GET v1/master" -> { appKey(p.at(2)); data.getAsJsonObject("masters")[p.at(3)] ?: JsonObject() }
        "POST v1/user" -> { appKey(p.at(2)); register(body) }
        "PUT v1/user" -> when (p.at(2)) {
            "activate" -> { appKey(p.at(3)); activate(user(p.at(4)), p.at(4), body) }
            "deactivate" -> { appKey(p.at(3)); deactivate(user(p.at(4)), body) }
            else -> { appKey(p.at(2)); update(user(p.at(3)), body) }
        }
        "GET v1/user" -> { appKey(p.at(2)); userData(user(p.at(3)), p.at(3)) }
        "GET v1/point" -> { appKey(p.at(2)); point(user(p.at(3))) }
        "GET v2/notification" -> { appKey(p.at(2)); user(p.at(3)); notifications() }
        "GET v2/category" -> { appKey(p.at(3)); keyed(data.getAsJsonObject("categories")[p.at(2)]?.asJsonArray ?: JsonArray(), "icon") }
        else -> throw ApiError(404, "404", "no such call")
    }

    private fun List<String>.at(i: Int) = getOrElse(i) { "" }

    private fun JsonObject.str(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun appKey(key: String) {
        if (data.getAsJsonArray("app_keys").none { it.asString == key }) throw ApiError(401, "401", "unknown app key")
    }

    private fun user(uuid: String) = users[uuid] ?: throw ApiError(402, "402", "unknown uuid")

    /** A list as an object keyed "1".."n", with its image paths made into this server's URLs. */
    private fun keyed(list: JsonArray, imageKey: String) = JsonObject().apply {
        list.forEachIndexed { i, item -> add("${i + 1}", withBase(item.asJsonObject, imageKey)) }
    }

    private fun withBase(item: JsonObject, vararg keys: String) = item.deepCopy().apply {
        keys.filter { str(it).startsWith("/") }.forEach { addProperty(it, base + str(it)) }
    }

    private fun content(id: String) = data.getAsJsonArray("contents").map { it.asJsonObject }
        .firstOrNull { it.str("contents_id") == id } ?: throw ApiError(404, "404", "no such content")

    private fun useCount(id: String) = coupons.keys.count { it.endsWith("/$id") }.toString()

    private fun contentsList(category: String, uuid: String) = JsonObject().apply {
        data.getAsJsonArray("contents").map { it.asJsonObject }.filter { it.str("category_id") == category }.forEach { c ->
            val id = c.str("contents_id")
            add(id, JsonObject().apply {
                for (key in listOf("content_type_id", "title", "overview")) addProperty(key, c.str(key))
                addProperty("eyecatch", base + c.str("eyecatch"))
                addProperty("use_count", useCount(id))
                addProperty("url", withBase(c, "url").str("url"))
                addProperty("upd_datetime", c.str("start_datetime"))
                addProperty("use", if (coupons.containsKey("$uuid/$id")) "1" else "0")
            })
        }
    }

    private fun contentData(id: String) = withBase(content(id), "eyecatch", "url").apply {
        for (key in listOf("coupon_type_id", "coupon_value", "coupon_value_flg")) if (!has(key)) addProperty(key, "")
        addProperty("sort_order", "1")
        addProperty("use_count", useCount(id))
        addProperty("status_id", "1")
        addProperty("reg_datetime", str("start_datetime"))
        addProperty("upd_datetime", str("start_datetime"))
    }

    private fun coupon(id: String, uuid: String): JsonObject {
        val c = content(id)
        val type = c.str("content_type_id")
        if (type != "4" && type != "5") throw ApiError(404, "404", "not a coupon")
        val issued = coupons["$uuid/$id"]
        if (issued != null && type == "4") return issued
        if (issued != null && issued.str("act_datetime").startsWith(LocalDate.now().toString())) {
            throw ApiError(202, "202", "already used today")
        }
        return JsonObject().apply {
            for (key in listOf("content_type_id", "coupon_type_id", "coupon_value", "coupon_value_flg", "start_datetime", "end_datetime")) addProperty(key, c.str(key))
            addProperty("coupon_code", UUID.randomUUID().toString().replace("-", "").take(12).uppercase())
            addProperty("act_datetime", LocalDateTime.now().format(time))
            coupons["$uuid/$id"] = this
        }
    }

    /** Field errors keyed by the field names the app reads, in its order. */
    private fun fieldErrors(u: JsonObject): JsonObject {
        val masters = data.getAsJsonObject("masters")
        fun master(type: String, key: String) = u.str(key) == "0" || masters.getAsJsonObject(type).has(u.str(key))
        val birthday = u.str("birthday")
        return JsonObject().apply {
            if (u.str("name").length !in 1..50) addProperty("name", "1 to 50 characters")
            if (!master("1", "sex")) addProperty("sex", "not a master key")
            if (birthday != "0000-00-00" && runCatching { LocalDate.parse(birthday) }.isFailure) addProperty("birthday", "not a date")
            if (!Regex("\\d{7}").matches(u.str("zipcode"))) addProperty("zipcode", "7 digits")
            if (!master("4", "prefecture")) addProperty("prefecture", "not a master key")
            if (u.str("address").length > 50) addProperty("address", "at most 50 characters")
            if (!master("2", "shop")) addProperty("shop", "not a master key")
            if (!master("3", "jobs")) addProperty("jobs", "not a master key")
        }
    }

    private fun register(body: String): Any {
        val u = JsonParser.parseString(body).asJsonObject
        val errors = fieldErrors(u)
        if (errors.size() > 0) return errors
        val uuid = UUID.randomUUID().toString()
        users[uuid] = u.apply { add("external_id", JsonNull.INSTANCE) }
        return mapOf("uuid" to uuid)
    }

    private fun update(user: JsonObject, body: String): Any {
        val u = JsonParser.parseString(body).asJsonObject
        val errors = fieldErrors(u)
        if (errors.size() > 0) return errors
        u.keySet().forEach { user.add(it, u[it]) }
        return mapOf("result" to true)
    }

    private fun userData(user: JsonObject, uuid: String) = JsonObject().apply {
        addProperty("uuid", uuid)
        add("external_id", user["external_id"])
        val birthday = user.str("birthday")
        if (birthday == "" || birthday == "0000-00-00") add("birthday", JsonNull.INSTANCE) else addProperty("birthday", birthday)
    }

    private fun cardOf(body: String) = JsonParser.parseString(body).asJsonObject.str("external_id")

    private fun point(user: JsonObject): JsonElement {
        val card = user.str("external_id").takeIf { it != "" } ?: throw ApiError(405, "405", "no card linked")
        return data.getAsJsonObject("cards").getAsJsonObject(card)
    }

    private fun activate(user: JsonObject, uuid: String, body: String): Any {
        val card = cardOf(body)
        if (!data.getAsJsonObject("cards").has(card)) throw ApiError(405, "405", "unknown card")
        val owner = users.entries.firstOrNull { it.value.str("external_id") == card }?.key
        if (owner == uuid) throw ApiError(408, "408", "card already linked to this user")
        if (owner != null) throw ApiError(409, "409", "card linked to another user")
        user.addProperty("external_id", card)
        return mapOf("result" to true)
    }

    private fun deactivate(user: JsonObject, body: String): Any {
        val card = cardOf(body)
        val linked = card != "" && user.str("external_id") == card
        if (linked) user.add("external_id", JsonNull.INSTANCE)
        return mapOf("result" to linked)
    }

    private fun notifications(): JsonElement {
        val list = data.getAsJsonArray("notifications")
        if (list.size() == 0) return JsonArray()
        return JsonObject().apply { list.forEach { add(it.asJsonObject.str("fcm_message_id"), it) } }
    }

    /** A small image of one colour, taken from its name. */
    private fun image(name: String): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val rgb = (name.hashCode() and 0x7F7F7F) or 0x404040
        for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
