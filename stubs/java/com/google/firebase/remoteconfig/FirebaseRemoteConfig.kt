// Stand-in for Firebase Remote Config's FirebaseRemoteConfig. There is no Remote Config server in
// this build: values come from the defaults XML resource given to setDefaults
// (<defaultsMap><entry><key>K</key><value>V</value></entry>...</defaultsMap>), and fetch() returns a
// Task that fails. getInstance() takes no context, so the application's is asked of the framework.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser
import java.io.IOException

class FirebaseRemoteConfig private constructor() {

    private val defaults = HashMap<String, String>()

    @Volatile
    var info: FirebaseRemoteConfigInfo =
        FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings.Builder().build())
        private set

    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {
        info = FirebaseRemoteConfigInfo(settings)
    }

    /** Reads the key/value defaults from an XML resource (res/xml). */
    fun setDefaults(resourceId: Int) {
        val context = ActivityThread.currentApplication()
        val parsed = HashMap<String, String>()
        val parser = context.resources.getXml(resourceId)
        try {
            var tag: String? = null
            var key: String? = null
            var value: String? = null
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        tag = parser.name
                        if (tag == "entry") {
                            key = null
                            value = null
                        }
                    }
                    XmlPullParser.TEXT -> when (tag) {
                        "key" -> key = parser.text.trim()
                        "value" -> value = parser.text
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "entry" && key != null) parsed[key] = value ?: ""
                        tag = null
                    }
                }
                event = parser.next()
            }
        } finally {
            parser.close()
        }
        synchronized(this) {
            defaults.clear()
            defaults.putAll(parsed)
        }
    }

    /** No Remote Config server here, so the fetch always completes unsuccessfully. */
    fun fetch(cacheExpirationSeconds: Long): Task<Void> =
        Tasks.forException(IOException("No Remote Config server in this build"))

    /** Would make fetched values active; fetch never succeeds here, so there is nothing to do. */
    fun activateFetched(): Boolean = false

    /** The default value of key (from setDefaults), or "" when there is none. */
    @Synchronized
    fun getString(key: String): String = defaults[key] ?: ""

    companion object {
        private var instance: FirebaseRemoteConfig? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseRemoteConfig {
            return instance ?: FirebaseRemoteConfig().also { instance = it }
        }
    }
}
