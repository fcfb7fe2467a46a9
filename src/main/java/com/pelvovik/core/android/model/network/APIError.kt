package com.pelvovik.core.android.model.network

import java.io.IOException

/**
 * An HTTP error reply: status is its HTTP status and the message is the reply's text.
 */
class APIError(val status: Int, message: String?) : IOException(message)
