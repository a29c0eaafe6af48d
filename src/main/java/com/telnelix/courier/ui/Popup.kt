package com.telnelix.courier.ui

/**
 * Title may be null; as a data class, equal fields mean equal popups.
 */
internal data class Popup(
  val title: String?,
  val message: String,
  val buttons: List<Pair<String, String>>,
)
