/*
 * Shared helpers for the Robolectric tests. signedIn builds a Host against ApiStub on port 8089,
 * post writes records to that same server, and now formats the current time for those records.
 */
package com.pelvovik.srm.sentry.android

import backend.ApiStub
import com.pelvovik.core.android.model.entity.DeviceInfo
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * The API stand-in with its seed and what before adds, this device registered and, unless null,
 * the user logged in as after a login.
 */
fun signedIn(userId: String? = "u1", before: () -> Unit = {}): Host {
    // before runs after the server starts but before the device and login are set up, so records
    // it posts are already there for getUser and for the first launch.
    ApiStub.start(8089)
    before()
    val host = Host()
    PersistenceServices.getInstance().deviceInfo = DeviceInfo(id = "d1")
    if (userId != null) {
        PersistenceServices.getInstance().user = NetworkServices.getInstance().regionsAPI.getUser(userId).blockingFirst()
        host.app.onLogin()
        host.idle()
    }
    return host
}

/**
 * Stores the item in the stand-in, as the backend's other clients do.
 */
fun post(collection: String, json: String) {
    // Sends a blocking POST to /api/<collection> with a JSON body and closes the response without
    // reading it.
    OkHttpClient().newCall(
        Request.Builder().url("http://localhost:8089/api/$collection")
            .post(RequestBody.create(MediaType.get("application/json"), json)).build()
    ).execute().close()
}

/**
 * Formats with a numeric zone offset in the US locale, so the digits do not depend on the default
 * locale.
 */
fun now(): String = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US).format(java.util.Date())
