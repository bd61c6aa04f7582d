package com.talrira.opsonineh

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.talrira.opsonineh.base.PrescriptionBase
import com.talrira.opsonineh.networkflow.api.WebService
import com.talrira.opsonineh.utils.PrefManager
import com.talrira.opsonineh.utils.BASE_URL
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import sun.misc.Unsafe
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Base of the app's tests. Each test gets a fresh Application from Robolectric; what the app keeps
 * in file-level statics (AppUtilsKt's prefManager, WebService's context) is pointed at it, as in a
 * new process. The backend stand-in from stubs/ runs once for all tests, at the BASE_URL setting.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: Context get() = RuntimeEnvironment.getApplication()
    val prefs: PrefManager get() = com.talrira.opsonineh.utils.prefManager

    @Before
    fun freshProcess() {
        val prefManager = PrefManager(app)
        setStatic(Class.forName("com.talrira.opsonineh.utils.AppUtilsKt"), "prefManager", prefManager)
        setStatic(WebService::class.java, "context", PrescriptionBase.context)
        setStatic(WebService::class.java, "prefManager", prefManager)
        BASE_URL = baseUrl
    }

    /** Stores what a successful login stores, for a new account on the backend. */
    fun loggedIn(): JsonObject {
        val account = Backend.newAccount()
        prefs.baseUrl = baseUrl
        prefs.authToken = account["api_token"].asString
        prefs.userID = account["id"].asString
        prefs.name = account["name"].asString
        prefs.email = account["email"].asString
        prefs.isLoggedIn = true
        prefs.isCopyCompleted = true
        return account
    }

    private val started = ArrayList<ActivityController<*>>()

    /** Ends the activities a test started, so that their polling threads stop with it. */
    @After
    fun endActivities() {
        started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).also { started.add(it) }.setup().get()

    /** The activity that [from] started last, brought up with its intent. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started")
        if (intent.component?.className != cls.name) fail("started ${intent.component} instead of $cls")
        return start(cls, intent)
    }

    /** Runs the main looper until [done] holds, as callbacks from the network arrive on it. */
    fun waitFor(what: String, seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        init {
            // Retrofit hands its callbacks to the main thread only where it sees Android's VM.
            System.setProperty("java.vm.name", "Dalvik")
        }

        val baseUrl: String
            get() = FirebaseRemoteConfig.getInstance().run {
                setDefaults(R.xml.remote_config_defaults)
                getString("BASE_URL")
            }

        private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe")
            .apply { isAccessible = true }.get(null) as Unsafe

        fun setStatic(cls: Class<*>, name: String, value: Any?) {
            val field = cls.getDeclaredField(name)
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value)
        }
    }
}

/** The backend stand-in (stubs/backend/server.js), started once at the port of BASE_URL. */
object Backend {
    private val gson = Gson()
    private var url: String? = null

    fun url(): String {
        url?.let { return it }
        val base = AppTest.baseUrl
        // Each Robolectric sandbox (e.g. another @GraphicsMode) loads this object anew; the JVM's
        // system properties are shared, so the backend is started only once.
        if (System.getProperty("backend.url") == base) return base.also { url = it }
        val process = ProcessBuilder("node", "stubs/backend/server.js", URL(base).port.toString())
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val out = BufferedReader(InputStreamReader(process.inputStream))
        val line = out.readLine() ?: throw IllegalStateException("backend did not start")
        check(line.startsWith("listening")) { line }
        Thread { while (out.readLine() != null) Unit }.apply { isDaemon = true }.start()
        url = base
        System.setProperty("backend.url", base)
        return base
    }

    /** POSTs JSON to the backend as the app does and returns the reply. */
    fun post(path: String, body: Map<String, Any?>, token: String? = null, base: String = url()): JsonObject {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("P-Auth-Token", "YOUR_P_AUTH_TOKEN")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return gson.fromJson(stream.reader().readText(), JsonObject::class.java)
    }

    /** Registers a new doctor and logs in: the login reply (api_token, id, name...). */
    fun newAccount(password: String = "secret12"): JsonObject {
        val email = "dr${UUID.randomUUID().toString().take(8)}@example.com"
        post("register", mapOf("name" to "Dr. Rahim", "email" to email, "password" to password,
            "password_confirmation" to password, "phone" to "01711000000", "bmdc" to "A-1234",
            "designation" to "Medical Officer", "organization" to "City Clinic", "details" to "MBBS"))
        return post("login", mapOf("email" to email, "password" to password))
            .apply { addProperty("email", email); addProperty("password", password) }
    }
}
