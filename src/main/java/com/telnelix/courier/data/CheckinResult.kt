/*
 * Serializable check-in outcome bundling reward, streak and a Wallet, each defaulted when absent.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckinResult(
    val reward: Int = 0,
    val streak: Int = 0,
    val wallet: Wallet = Wallet(),
)
