/*
 * Checks UpdateChecker.latest() against a small HTTP server on the ReleaseServer port, whose
 * status and body come from the mutable answer field. A catalogue without sha256 gives a null hash
 * and keeps an absolute downloadUrl unchanged, and a 500 answer becomes an IOException.
 */
package app.update

import com.sun.net.httpserver.HttpServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import stubs.ReleaseServer

import java.io.IOException
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {

    /** Що відповідає сервер: код HTTP і тіло. */
    private var answer = 200 to ""

    private val server = HttpServer.create(InetSocketAddress("localhost", ReleaseServer.PORT), 0).apply {
        createContext("/") { exchange ->
            val body = answer.second.toByteArray()
            // A length of -1 tells HttpServer to send no body. JUnit builds a new instance for
            // each test, so each test gets a fresh server on the fixed port, and stop() frees that
            // port.
            exchange.sendResponseHeaders(answer.first, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @After fun stop() = server.stop(0)

    @Test
    fun catalogueWithoutHashAndFailingServer() {
        val checker = UpdateChecker(RuntimeEnvironment.getApplication())
        answer = 200 to """{"name": "2.5", "code": 25, "size": 10, "fileName": "b.apk", "downloadUrl": "https://cdn.example/b.apk"}"""
        val release = checker.latest()!!
        assertEquals("https://cdn.example/b.apk", release.downloadUrl)
        assertNull(release.sha256)

        answer = 500 to ""
        assertEquals("HTTP 500", assertThrows(IOException::class.java) { checker.latest() }.message)
    }
}
