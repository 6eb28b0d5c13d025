package app.update

import android.content.Context

import app.blik.launcher.R
import app.blik.launcher.Release

import org.json.JSONObject

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Читає каталог релізу за адресою з налаштування `release_url`. Блокує: викликати не з головного потоку.
 */
class UpdateChecker(private val ctx: Context) {

    /** Останній реліз; null, якщо каталогу релізу немає (HTTP 404). */
    fun latest(): Release? {
        val url = URL(ctx.getString(R.string.release_url))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000; readTimeout = 60_000
        }
        try {
            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_NOT_FOUND) return null
            if (code !in 200..299) throw IOException("HTTP $code")
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            return Release(
                name = json.getString("name"),
                code = json.getLong("code"),
                size = json.getLong("size"),
                fileName = json.getString("fileName"),
                // Адреса APK може бути відносною до адреси каталогу.
                downloadUrl = URL(url, json.getString("downloadUrl")).toString(),
                sha256 = if (json.isNull("sha256")) null else json.getString("sha256"),
            )
        } finally {
            conn.disconnect()
        }
    }
}
