package com.telnelix.courier.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telnelix.courier.data.Room
import com.telnelix.courier.data.Typist

/** The typing row; the typist's name is shown only outside direct rooms. */
@Composable
internal fun TypingSlot(room: Room?, context: Context, typist: Typist?) =
  TypingRow(if (room?.kind != "DIRECT") typingName(context, typist) else null)
