package com.pelvovik.srm.sentry.android

import backend.ApiStub
import com.pelvovik.core.android.model.entity.DeviceInfo
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices

/**
 * The API stand-in with its seed, this device registered and, unless null, the user logged in as
 * after a login.
 */
fun signedIn(userId: String? = "u1"): Host {
    ApiStub.start(8089)
    val host = Host()
    PersistenceServices.getInstance().deviceInfo = DeviceInfo(id = "d1")
    if (userId != null) {
        PersistenceServices.getInstance().user = NetworkServices.getInstance().regionsAPI.getUser(userId).blockingFirst()
        host.app.onLogin()
        host.idle()
    }
    return host
}
