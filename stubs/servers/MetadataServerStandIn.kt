// Stand-in for the film-metadata server (outside: the media detail page's overview, rating and
// poster). It answers lookups from the catalogue file it is given: a JSON array of films, each
// {"title", "year", "overview", "rating", "poster"}, where poster names an image file beside the
// catalogue. GET api/v1/movies/search?title=T&year=Y finds the film whose title matches T (case,
// spaces and punctuation aside) and, when Y is given, whose year is Y: 200 with {title, year,
// overview, posterPath, rating}, else 404; GET posters/NAME serves the poster. Started by the tests
// on 127.0.0.1; the app reaches it through the system property evtalor.metadata.url = baseUrl.
package stubs

import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class MetadataServerStandIn(catalogue: File) : LoopbackHttps({ exchange ->
    val path = exchange.requestURI.path.removePrefix("/evtalor/")
    val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    fun key(title: String) = title.lowercase().filter { it.isLetterOrDigit() }
    val films = JSONArray(catalogue.readText()).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
    val poster = File(catalogue.parentFile, path.removePrefix("posters/"))
    when {
        path == "api/v1/movies/search" -> films.firstOrNull {
            key(it.getString("title")) == key(query["title"].orEmpty()) && (query["year"] == null || it.optString("year") == query["year"])
        }?.let {
            reply(exchange, 200, JSONObject().put("title", it.getString("title")).put("year", it.optString("year"))
                .put("overview", it.optString("overview")).put("rating", it.optDouble("rating", 0.0))
                .put("posterPath", it.optString("poster").takeIf(String::isNotEmpty)?.let { name -> "posters/$name" }).toString().toByteArray())
        } ?: reply(exchange, 404, """{"error":"not_found"}""".toByteArray())
        path.startsWith("posters/") && poster.isFile && poster.parentFile == catalogue.parentFile ->
            reply(exchange, 200, poster.readBytes(), "image/jpeg")
        else -> reply(exchange, 404, """{"error":"not_found"}""".toByteArray())
    }
})
