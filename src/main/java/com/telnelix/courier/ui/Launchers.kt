package com.telnelix.courier.ui

/** Callbacks that start the camera, gallery, location and voice pickers. */
internal class Launchers(
    val camera: () -> Unit,
    val gallery: () -> Unit,
    val location: () -> Unit,
    val voice: () -> Unit,
)
