package com.telnelix.courier

import android.app.Application
import android.content.Context

/** Process-wide dependency container ([CourierGraph]) — built once, owned by the Application. */
class CourierApplication : Application() {
    lateinit var graph: CourierGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = CourierGraph(this)
    }
}

/** Resolve the container from any Context (services, composition, ViewModels). */
val Context.graph: CourierGraph
    get() = (applicationContext as CourierApplication).graph
