package com.telnelix.courier.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.data.Contact

// Runs the contacts section again with the captured arguments when its scope recomposes.
internal class ContactsSectionRecompose(
    private val `$graph`: CourierGraph,
    private val `$selfId`: String,
    private val `$expanded`: Boolean,
    private val `$onChat`: (Contact) -> Unit,
    private val `$onCall`: (Contact) -> Unit,
    private val `$onOpenRoom`: (String) -> Unit,
    private val `$changed`: Int
) : Function2<Composer, Int, Unit> {
  /**
   * Recomposition entry point; it reruns the contacts section with the arguments captured at the
   * last composition.
   */
  public override operator fun invoke(composer: Composer, changed: Int) {
    // Setting bit 0 of the changed word makes the section recompose rather than skip.
    RoomsScreenContactsSection(
        graph = `$graph`,
        selfId = `$selfId`,
        expanded = `$expanded`,
        onChat = `$onChat`,
        onCall = `$onCall`,
        onOpenRoom = `$onOpenRoom`,
        `$composer` = composer,
        `$changed` = updateChangedFlags(`$changed` or 0b0001)
        )
  }
}
