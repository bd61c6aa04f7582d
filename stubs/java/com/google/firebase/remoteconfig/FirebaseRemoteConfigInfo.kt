// Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo: exposes the settings in use.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigInfo internal constructor(val configSettings: FirebaseRemoteConfigSettings)
