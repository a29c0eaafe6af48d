package com.telnelix.courier.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.data.Contact
import com.telnelix.courier.data.Room
import com.telnelix.courier.data.Typist

// Fills the rooms list with the captured screen state.
internal class RoomsListContent(
    private val `$rooms`: List<Room>,
    private val `$contacts`: List<Contact>,
    private val `$searchQuery`: MutableState<String>,
    private val `$archivedExpanded`: MutableState<Boolean>,
    private val `$contactsExpanded`: MutableState<Boolean>,
    private val `$selfId`: String,
    private val `$graph`: CourierGraph,
    private val `$titles`: Map<String, String>,
    private val `$onUnarchive`: (String) -> Unit,
    private val `$online`: State<Set<String>>,
    private val `$typing`: State<Map<String, Typist>>
) : Function1<LazyListScope, Unit> {
  /**
   * The list, map and id fields stay fixed for this instance, so changing them needs a new
   * instance. The State fields are handed over whole, so roomsListItems reads their current
   * values.
   */
  public override operator fun invoke(scope: LazyListScope): Unit =
    roomsListItems(
      `$rooms`,
      `$contacts`,
      `$searchQuery`,
      `$archivedExpanded`,
      `$contactsExpanded`,
      `$selfId`,
      `$graph`,
      `$titles`,
      `$onUnarchive`,
      `$online`,
      `$typing`,
      scope
    )
}
