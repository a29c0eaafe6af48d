package com.telnelix.courier.data

/**
 * A failed call: the HTTP status, the envelope's error code (or `HTTP_<status>`) and its message.
 */
class ApiException(
    val status: Int,
    val code: String,
    message: String,
) : Exception(message)
