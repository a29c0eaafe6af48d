package com.telnelix.courier.ui

import com.telnelix.courier.CourierGraph

/** Signs the current account out. */
suspend fun signOutAccount(graph: CourierGraph) {
    // Suspends until sign-out finishes; failures propagate to the caller.
    graph.signOut()
}
