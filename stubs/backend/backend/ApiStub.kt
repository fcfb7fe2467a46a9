/*
 * Stand-in for the app's backend API, which can't be had here: a small in-memory HTTP server,
 * seeded from stubs/backend/seed.json, that does the work of each call the app makes. Times in the
 * seed may be given as "now", "now-2h" or "now+1h". Start it as the README says, or call start().
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object ApiStub {
    private val gson = Gson()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val notFilters = setOf("page", "pageSize", "search", "sort", "from", "to", "signedOut")
    private var server: HttpServer? = null
    private var store = mutableMapOf<String, MutableList<JsonObject>>()
    private var nextId = 1

    class Reply(val status: Int, val body: Any?)

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.getOrNull(0)?.toInt() ?: 8089)
        println("API stand-in listening on http://localhost:${server!!.address.port}/api/")
    }

    /**
     * Starts the server once, on localhost; each call loads the seed again.
     */
    @Synchronized
    fun start(port: Int) {
        reset()
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/api/") { handle(it) }
            start()
        }
    }

    @Synchronized
    fun reset() {
        val seed = JsonParser().parse(File("stubs/backend/seed.json").readText()).asJsonObject
        store = seed.entrySet().associate { (name, items) ->
            name to items.asJsonArray.map { resolveTimes(it.asJsonObject) }.toMutableList()
        }.toMutableMap()
    }

    private fun resolveTimes(item: JsonObject): JsonObject {
        item.entrySet().forEach { (key, value) ->
            val match = (value as? JsonPrimitive)?.takeIf { it.isString }?.asString?.let { Regex("now(([+-])(\\d+)h)?").matchEntire(it) }
            if (match != null) {
                val hours = match.groupValues[3].toLongOrNull() ?: 0
                item.addProperty(key, now(if (match.groupValues[2] == "-") -hours else hours))
            } else if (value is JsonObject) {
                resolveTimes(value)
            }
        }
        return item
    }

    private fun now(hours: Long = 0) = dateFormat.format(Date(System.currentTimeMillis() + hours * 3_600_000))

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val parts = exchange.requestURI.path.removePrefix("/api/").trim('/').split("/")
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val body = exchange.requestBody.reader().readText().takeIf { it.isNotBlank() }?.let { JsonParser().parse(it).asJsonObject }
            synchronized(this) { route(exchange.requestMethod, parts, query, body) }
        } catch (e: Exception) {
            Reply(400, e.toString())
        }
        val bytes = (if (reply.status < 400) gson.toJson(reply.body) else reply.body.toString()).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (reply.status < 400) "application/json" else "text/plain")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, parts: List<String>, query: Map<String, String>, body: JsonObject?): Reply {
        val items = store.getOrPut(parts[0]) { mutableListOf() }
        return when {
            method == "GET" && parts.size == 1 -> list(items, query)
            method == "GET" && parts.size == 2 -> find(items, parts[1])?.let { Reply(200, it) } ?: Reply(404, "No ${parts[0]} ${parts[1]}")
            method == "GET" && parts.size == 3 && parts[0] == "sites" && parts[2] == "visits" -> visits(parts[1], query)
            method == "POST" && parts == listOf("visits") -> signIn(body!!)
            method == "PUT" && parts.size == 3 && parts[0] == "visits" && parts[2] == "signOut" -> signOut(parts[1], body!!)
            method == "POST" && parts.size == 1 -> Reply(200, save(items, body!!))
            else -> Reply(404, "No route $method ${parts.joinToString("/")}")
        }
    }

    private fun JsonObject.text(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun find(items: List<JsonObject>, id: String) = items.firstOrNull { it.text("id") == id }

    private fun save(items: MutableList<JsonObject>, item: JsonObject): JsonObject {
        val old = item.text("id")?.let { find(items, it) }
        if (old != null) items[items.indexOf(old)] = item else {
            if (item.text("id") == null) item.addProperty("id", "${nextId++}")
            items += item
        }
        return item
    }

    /**
     * Items whose fields equal the query's; with a page, a page of the newest first (or as sorted).
     */
    private fun list(items: List<JsonObject>, query: Map<String, String>): Reply {
        val found = items.filter { item -> query.filterKeys { it !in notFilters }.all { (key, value) -> item.text(key) == value } }
        return if (query["page"] == null) Reply(200, found) else page(found.reversed(), query)
    }

    private fun page(items: List<JsonObject>, query: Map<String, String>): Reply {
        val sorted = query["sort"]?.split(":")?.let { (key, order) ->
            items.sortedBy { it.text(key) }.let { if (order == "desc") it.reversed() else it }
        } ?: items
        val page = query.getValue("page").toInt()
        val pageSize = query["pageSize"]?.toInt() ?: 20
        val meta = JsonObject().apply {
            addProperty("page", page)
            addProperty("pageSize", pageSize)
            addProperty("totalCount", sorted.size)
        }
        return Reply(200, JsonObject().apply {
            add("data", JsonArray().apply { sorted.drop(page * pageSize).take(pageSize).forEach { add(it) } })
            add("meta", meta)
        })
    }

    /**
     * A site's visits: signed in ones, or signed out ones when asked; search looks in the visitor's
     * names and company.
     */
    private fun visits(siteId: String, query: Map<String, String>): Reply {
        val signedOut = query["signedOut"] == "true"
        val search = query["search"].orEmpty()
        val found = store.getValue("visits").filter { visit ->
            val visitor = visit.getAsJsonObject("visitor")
            visit.text("siteId") == siteId && (visit.text("exitTime") != null) == signedOut &&
                listOf("firstName", "lastName", "company").any { visitor?.text(it).orEmpty().contains(search, ignoreCase = true) }
        }
        return page(found, query)
    }

    private fun isActive(visit: JsonObject) = visit.text("exitTime") == null

    /**
     * A pass must be known and not in use by a visit that is still signed in.
     */
    private fun signIn(visit: JsonObject): Reply {
        val passId = visit.text("passId")
        if (passId != null) {
            if (store.getValue("passes").none { it.text("passId") == passId }) return Reply(422, "Unknown pass $passId")
            if (store.getValue("visits").any { it.text("passId") == passId && isActive(it) }) return Reply(422, "Pass $passId is in use")
        }
        visit.addProperty("accessTime", now())
        return Reply(200, save(store.getValue("visits"), visit.apply { remove("id") }))
    }

    /**
     * A visit with a pass signs out only with that pass.
     */
    private fun signOut(id: String, request: JsonObject): Reply {
        val visit = find(store.getValue("visits"), id) ?: return Reply(404, "No visit $id")
        if (!isActive(visit)) return Reply(422, "Visit $id is signed out")
        if (visit.text("passId") != null && visit.text("passId") != request.text("passId")) {
            return Reply(422, "Pass ${request.text("passId")} does not belong to visit $id")
        }
        visit.addProperty("exitTime", now())
        return Reply(200, visit)
    }
}
