package com.telnelix.courier.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Inline preview card for a link: the page's title, description and
 * a thumbnail, in a rounded full-width tile. Tapping opens the link.
 * Renders nothing while no preview is available.
 */
@Composable
internal fun LinkCard(url: String, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    // Start from the cache synchronously; load only when nothing is cached.
    var info by remember(url) { mutableStateOf(LinkPreviews.cached(url)) }
    // Keyed on url like the remember above, so a new url re-reads the cache and restarts the load.
    // If load gives null, the card stays empty until url changes or this leaves composition.
    LaunchedEffect(url) {
        if (info == null) info = LinkPreviews.load(url)
    }
    // An early return leaves this composable empty; because info is state, the assignment in the
    // effect recomposes it and the card appears.
    val previewResult = info ?: return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black.copy(alpha = 0.22f))
            .clickable { onOpen(url) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an image the thumbnail slot is skipped and the text spans the full row.
        previewResult.image?.let { image ->
            AsyncImage(
                model = image,
                contentDescription = null,
                imageLoader = LinkPreviews.imageLoader(context),
                modifier = Modifier
                    .size(84.dp)
                    .background(Color.White.copy(alpha = 0.06f)),
                contentScale = ContentScale.Crop,
            )
        }
        // weight(1f) gives the text whatever width the optional 84dp thumbnail leaves, so long
        // titles ellipsize instead of pushing the row wider.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            Text(
                previewResult.title,
                color = ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The 2dp spacer sits inside this block so a missing description leaves no extra gap.
            previewResult.description?.let { body ->
                Spacer(Modifier.height(2.dp))
                Text(
                    body,
                    color = muted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = CourierIcons.link,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = muted,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    previewResult.site,
                    color = muted,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
