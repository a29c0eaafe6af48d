package com.telnelix.courier.ui

import com.telnelix.courier.data.Room

// Every room except a direct conversation takes polls.
fun Room.takesPolls(): Boolean = kind != "DIRECT"
