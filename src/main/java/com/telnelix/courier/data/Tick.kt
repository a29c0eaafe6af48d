package com.telnelix.courier.data

/** How far one's own message got: sent, delivered to the other side, or read there. */
enum class Tick { SENT, DELIVERED, READ }
