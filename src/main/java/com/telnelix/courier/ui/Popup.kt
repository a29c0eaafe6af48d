package com.telnelix.courier.ui

/**
 * Title may be null; as a data class, equal fields mean equal popups. Buttons are pairs of id to
 * label; the id is returned to the page in popup_closed.
 */
internal data class Popup(
  val title: String?,
  val message: String,
  val buttons: List<Pair<String, String>>,
)
