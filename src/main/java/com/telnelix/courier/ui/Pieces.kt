package com.telnelix.courier.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnelix.courier.R

/** Whether the app holds a runtime permission. */
fun has(context: Context, permission: String): Boolean =
    context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

/** Opens a page in the browser; a device without one does nothing. */
fun Context.openWeb(url: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
    }
}

/** A round badge with a name's first letter: yellow when [active], dimmed when [faded]. */
@Composable
fun Initial(name: String, active: Boolean = false, faded: Boolean = false, size: Int = 48) {
    Box(
        Modifier.size(size.dp).alpha(if (faded) 0.5f else 1f).clip(CircleShape)
            .background(if (active) Yellow else Field),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            name.trim().firstOrNull()?.uppercase() ?: "?",
            color = if (active) OnYellow else Ink,
            fontSize = (size * 0.42f).sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun Avatar(name: String, size: Int = 48) = Initial(name, size = size)

/** A centred message filling the space, with an optional action under it. */
@Composable
fun Notice(text: String, action: String? = null, onAction: (() -> Unit)? = null) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, color = Muted, textAlign = TextAlign.Center)
        if (action != null && onAction != null) TextButton(onClick = onAction) { Text(action, color = Yellow) }
    }
}

@Composable
fun CloseIcon() = Icon(CourierIcons.Close, stringResource(R.string.webapp_close), tint = Ink)

/** A tab's large header. */
@Composable
fun TabTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 8.dp),
        color = Ink,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** A rounded chip: yellow when [active], with an optional [count] after the label. */
@Composable
fun FilterChip(label: String, count: Int?, active: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(18.dp)).background(if (active) Yellow else Field)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = if (active) OnYellow else Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        if (count != null) Text("  $count", color = if (active) OnYellow else Muted, fontSize = 13.sp)
    }
}
