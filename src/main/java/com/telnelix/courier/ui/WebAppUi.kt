package com.telnelix.courier.ui

import com.telnelix.courier.data.OpenedWebApp

/** An opened web app, with the id of its message and the text of its button when known. */
data class WebAppUi(val app: OpenedWebApp, val messageId: String?, val buttonText: String?)
