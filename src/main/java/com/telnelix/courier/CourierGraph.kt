package com.telnelix.courier

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import coil.ImageLoader
import com.telnelix.courier.call.CallManager
import com.telnelix.courier.data.AddressBook
import com.telnelix.courier.data.CourierApi
import com.telnelix.courier.data.LoginResult
import com.telnelix.courier.data.Session
import com.telnelix.courier.data.SessionStore
import com.telnelix.courier.e2e.E2e
import com.telnelix.courier.live.ChatService
import com.telnelix.courier.live.ChatSocket
import com.telnelix.courier.live.ChatStore
import com.telnelix.courier.live.Rewards
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import java.util.concurrent.TimeUnit

/**
 * The app's dependency container. It lives on the Application (built once in onCreate)
 * and is reached via the [graph] extension on any Context. Reactive wiring (session →
 * socket, revoked token → sign-out) is set up on the app scope, which outlives any screen.
 */
class CourierGraph(private val context: Context) {

    val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // The socket gets its own client derived from the API client, with no read timeout
    // and a ping, since a live feed can stay idle.
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    private val socketHttp = http.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    val sessions = SessionStore(context, json)

    val api = CourierApi(BuildConfig.COURIER_API_URL.trimEnd('/'), http, json) { sessions.session.value?.token }

    val socket = ChatSocket(socketHttp, json, scope)
    val e2e = E2e(context, api, json) { sessions.session.value?.courier?.id }
    val store = ChatStore(api, socket, json, scope, { sessions.session.value?.courier?.id }, e2e)
    val calls = CallManager(context, api, socket, scope)
    val rewards = Rewards(api, store, scope)

    // Images: adds the bearer token for the API host's own media, and for requests carrying
    // two key parts decrypts the body via E2E and swaps in a jpeg body (422 when that fails).
    private val apiHost = BuildConfig.COURIER_API_URL.trimEnd('/').toHttpUrlOrNull()?.host
    val imageLoader: ImageLoader = ImageLoader.Builder(context)
        .okHttpClient(
            http.newBuilder().addInterceptor { chain ->
                val builder = chain.request().newBuilder()
                if (chain.request().url.host == apiHost) {
                    sessions.session.value?.token?.let { builder.header("Authorization", "Bearer $it") }
                }
                var response = chain.proceed(builder.build())
                val keyIds = chain.request().url.queryParameter(E2e.E2E_PARAM)?.split('.')
                if (keyIds != null && keyIds.size == 2 && response.isSuccessful) {
                    val bytes = response.body?.bytes()
                    val plain = bytes?.let { e2e.openMediaBlocking(keyIds[0], keyIds[1], it) }
                    response = if (plain != null) {
                        response.newBuilder()
                            .body(plain.toResponseBody("image/jpeg".toMediaType()))
                            .build()
                    } else {
                        response.newBuilder().code(422).body(byteArrayOf().toResponseBody(null)).build()
                    }
                }
                response
            }.build(),
        )
        .crossfade(true)
        .build()

    init {
        // (Re)connect the live feed with the session's token, or disconnect on sign-out;
        // with a session, publish via E2E (best-effort).
        scope.launch {
            sessions.session.collect { s ->
                if (s == null) socket.disconnect() else socket.connect(api.socketUrl(s.token))
                if (s != null) runCatching { e2e.publish() }
            }
        }
        // Server revoked our token → universal logout.
        scope.launch { socket.revoked.collect { signOutLocally() } }
        // On network restore, reconnect the live socket right away.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { socket.reconnectNow() }
        })
    }

    /** Is address-book read permission granted? */
    fun canReadContacts(): Boolean = AddressBook.canRead(context)

    /** Hashes of this phone's address-book contacts, as computed by [AddressBook]. */
    fun addressBookHashes(): List<String> = AddressBook.hashes(context)

    val signedIn: Boolean get() = sessions.session.value != null

    fun signIn(result: LoginResult) {
        sessions.save(Session(token = result.token, courier = result.courier))
        ChatService.start(context)
    }

    /** User-initiated sign-out — log out server-side (best-effort; the client always logs
     *  out locally). */
    suspend fun signOut() {
        runCatching { api.logout() }
        signOutLocally()
    }

    fun signOutLocally() {
        calls.reset()
        sessions.clear()
        store.clear()
        e2e.clear()
        ChatService.stop(context)
    }
}
