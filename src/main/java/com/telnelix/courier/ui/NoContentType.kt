package com.telnelix.courier.ui

/** Default content type for list rows: none. */
private val noContentType: (Any?) -> Any? = { null }
