/*
 * Exercises CourierApi against a MockWebServer, covering envelope unwrapping, the bearer header,
 * error mapping and retries. Replies are queued in order before each call, and requests are taken
 * back in the order they were sent.
 */
package com.telnelix.courier.data

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

class CourierApiTest {
    private val server = MockWebServer().apply { start() }
    /**
     * The base URL loses its trailing slash, so request paths join without doubling it.
     */
    private val api = CourierApi(
        server.url("/").toString().trimEnd('/'), OkHttpClient(),
        Json { ignoreUnknownKeys = true; explicitNulls = false },
    ) { "tok" }

    @After fun stop() = server.shutdown()

    private fun reply(status: Int, body: String) = server.enqueue(MockResponse().setResponseCode(status).setBody(body))

    private fun failure(call: suspend () -> Unit): ApiException = runBlocking {
        // fail's AssertionError is not an ApiException, so it escapes the catch; the throw only
        // gives the try branch the type Nothing.
        try { call(); fail("no error"); throw AssertionError() } catch (e: ApiException) { e }
    }

    @Test fun unwrapsDataAndSendsTheBearerButNotOnLogin() = runBlocking {
        // Here success is the string "true", and the call still accepts it.
        reply(200, """{"success":"true","data":{"token":"t1","courier":{"id":"c1","username":"ann","displayName":"Ann"}}}""")
        assertEquals("c1", api.login("ann", "pw").courier.id)
        assertNull(server.takeRequest().getHeader("Authorization"))
        reply(200, """{"success":true,"data":[]}""")
        assertEquals(emptyList<Room>(), api.rooms())
        assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"))
    }

    @Test fun errorsBecomeApiExceptionsWithStatusAndCode() {
        reply(409, """{"success":false,"error":{"code":"CHAT_KEY_CHANGED","message":"Key changed"}}""")
        failure { api.rooms() }.let {
            assertEquals(409, it.status); assertEquals("CHAT_KEY_CHANGED", it.code); assertEquals("Key changed", it.message)
        }
        reply(404, "<html>not found</html>")
        // A body that is not the JSON envelope falls back to HTTP_<status> and a generic message.
        failure { api.rooms() }.let { assertEquals("HTTP_404", it.code); assertEquals("Request failed (404)", it.message) }
        reply(200, """{"success":false}""")
        assertEquals(200, failure { api.rooms() }.status)
    }

    @Test fun retriesOnlyA503Or502() = runBlocking {
        reply(503, "busy")
        reply(200, """{"success":true,"data":[]}""")
        assertEquals(emptyList<Room>(), api.rooms())
        // One 503 and then a 200 means the retry makes two requests in all.
        assertEquals(2, server.requestCount)
        reply(500, "broken")
        assertEquals(500, failure { api.rooms() }.status)
        // A 500 is not retried: the 2 earlier requests plus 1 give 3.
        assertEquals(3, server.requestCount)
    }
}
