package com.telnelix.courier.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.telnelix.courier.data.Room
import com.telnelix.courier.data.RoomMember
import com.telnelix.courier.data.Typist

internal class ArchivedPageItemContent(
    private val `$items`: List<Room>,
    private val `$selfId`: String,
    private val `$onUnarchive`: (String) -> Unit,
    private val `$titles`: Map<String, String>,
    private val `$online`: Set<String>,
    private val `$typing`: Map<String, Typist>,
    private val `$onOpenRoom`: (String) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  /**
   * Builds one archived row, deriving its flags from the peer that room.peer returns for selfId.
   */
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    val room: Room = `$items`[index]
    val m: RoomMember? = room.peer(`$selfId`)
    val title: String? = `$titles`[room.id]
    // With no peer, verified and bot are false.
    val verified: Boolean = m?.verified == true
    // A DISPATCH room counts as support even without a peer.
    val support: Boolean = room.kind == "DISPATCH" || m?.support == true
    val bot: Boolean = m?.bot == true
    // With no peer the lookup value is null, which a set of strings never holds, so this is false.
    val isOnline: Boolean = m?.id in `$online`
    // Null when typing has no entry for this room.
    val typist: Typist? = `$typing`[room.id]
    // Both actions are built again on each composition, binding this row's room.
    RoomRow(
      ArchivedPageUnarchiveAction(`$onUnarchive`, room),
      null,
      room,
      title ?: "",
      verified,
      support,
      bot,
      isOnline,
      typist,
      `$selfId`,
      ArchivedPageOpenRoomAction(`$onOpenRoom`, room),
      composer,
      // 48 marks the null second argument as static
      48,
      0,
      0
    )
  }
}
