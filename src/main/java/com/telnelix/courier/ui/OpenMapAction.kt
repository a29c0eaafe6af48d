/*
 * Bound callback passing each latitude and longitude pair to openMap with the stored context.
 */
package com.telnelix.courier.ui

import android.content.Context

private class OpenMapAction(private val context: Context) : (Double, Double) -> Unit {
    override fun invoke(latitude: Double, longitude: Double) {
        openMap(context, latitude, longitude)
    }
}
