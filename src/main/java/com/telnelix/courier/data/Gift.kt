package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/** A gift of the catalogue and its price in sparks. */
@Serializable
data class Gift(
    val id: String,
    val price: Int = 0,
)
