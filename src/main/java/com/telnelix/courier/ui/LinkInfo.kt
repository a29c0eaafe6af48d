package com.telnelix.courier.ui

/** A link preview's card. */
data class LinkInfo(
    val url: String,
    val title: String,
    val description: String?,
    val image: String?,
    val site: String,
)
