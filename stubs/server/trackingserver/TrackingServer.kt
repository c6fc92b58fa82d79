// Stand-in for the tracking server's web API, which can't be had here: serves the calls the app
// makes on 127.0.0.1 from one account JSON file, read again on every request.
package trackingserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO
import kotlin.math.cos

class TrackingServer(private val accountFile: File) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/"

    init {
        server.createContext("/api/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val account = JsonParser.parseString(accountFile.readText()).asJsonObject
        val query = exchange.requestURI.rawQuery.orEmpty().split("&")
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val name = exchange.requestURI.path.removePrefix("/api/")
        if (query["user_api_hash"] != account["user_api_hash"].asString) {
            return reply(exchange, 401, "Unauthorized")
        }
        when {
            name == "get_devices" -> reply(exchange, 200, account["groups"].toString())
            name == "get_geofences" -> reply(exchange, 200, account["geofences"].toString())
            name == "get_user_map_icons" -> reply(exchange, 200, account["pois"].toString())
            name == "geo_address" -> reply(exchange, 200, nearestPlace(account, query["lat"]!!.toDouble(), query["lon"]!!.toDouble()))
            name.startsWith("checklists/qr_code/image/") -> {
                val deviceId = name.substringAfterLast("/")
                val known = account["groups"].asJsonArray.flatMap { it.asJsonObject["items"].asJsonArray }
                    .any { it.asJsonObject["id"].asString == deviceId }
                if (known) reply(exchange, 200, qrPng(deviceId), "image/png") else reply(exchange, 404, "Unknown device")
            }
            else -> reply(exchange, 404, "Unknown call")
        }
    }

    /** The name of the account's place nearest to the point (equirectangular distance). */
    private fun nearestPlace(account: JsonObject, lat: Double, lng: Double): String {
        val place = account["places"].asJsonArray.map { it.asJsonObject }.minByOrNull {
            val dLat = it["lat"].asDouble - lat
            val dLng = (it["lng"].asDouble - lng) * cos(Math.toRadians(lat))
            dLat * dLat + dLng * dLng
        }
        return place?.get("name")?.asString.orEmpty()
    }

    private fun qrPng(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_BYTE_BINARY)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) =
        reply(exchange, status, body.toByteArray(), "text/plain; charset=utf-8")

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
