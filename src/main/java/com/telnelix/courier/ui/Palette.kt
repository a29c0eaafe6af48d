package com.telnelix.courier.ui

// Theme.kt's palette under the lower-case names most screens use (a file of its own: on the JVM
// `yellow` and `Yellow` would share one getter name).
val yellow = Yellow
val onYellow = OnYellow
val ink = Ink
val mineInk = MineInk
val muted = Muted
val line = Line
val danger = Danger
val page = Page
val field = Field
val online = Online

