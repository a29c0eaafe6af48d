package com.telnelix.courier.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.telnelix.courier.data.Room
import com.telnelix.courier.data.Typist

// Runs RoomRow again with the captured arguments when its scope recomposes.
internal class RoomRowRecompose(
    private val `$onUnarchive`: () -> Unit,
    public val onSecondary: (() -> Unit)?,
    public val `$room`: Room,
    public val `$title`: String,
    public val `$verified`: Boolean,
    public val `$support`: Boolean,
    public val `$bot`: Boolean,
    public val `$isOnline`: Boolean,
    public val `$typist`: Typist?,
    public val `$selfId`: String,
    public val `$onOpenRoom`: () -> Unit,
    public val `$changed`: Int,
    public val `$changed1`: Int,
    public val `$default`: Int
) : Function2<Composer, Int, Unit> {
  /**
   * Recomposition entry point; it reruns RoomRow with the arguments captured at the last
   * composition.
   */
  public override operator fun invoke(composer: Composer, changed: Int) {
    // Setting bit 0 of the first changed word forces RoomRow to recompose. The second word only
    // gets its flags updated, and the default mask passes through unchanged.
    RoomRow(
        `$onUnarchive`,
        onSecondary,
        `$room`,
        `$title`,
        `$verified`,
        `$support`,
        `$bot`,
        `$isOnline`,
        `$typist`,
        `$selfId`,
        `$onOpenRoom`,
        composer,
        updateChangedFlags(`$changed` or 0b0001),
        updateChangedFlags(`$changed1`),
        `$default`
        )
  }
}
