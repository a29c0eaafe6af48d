package com.telnelix.courier.ui

import androidx.compose.runtime.State

/** Loads an older page once the user nears the top of the list. */
private fun loadOlderIfNearTop(model: ChatViewModel, nearTop: State<Boolean>) {
  // Reads nearTop at call time; nothing loads while it is false.
  if (nearTop.value) model.loadOlder()
}
