/*
 * Shows a preview card for a web link and fetches the data behind it. LinkCard first asks
 * LinkPreviews for a cached entry. If there is none, it loads the page once per url off the main
 * thread and draws nothing until a result arrives. LinkPreviews fetches the page's head, parses
 * its meta and title tags with regular expressions, and caches only successful results. Card
 * thumbnails go through the single image loader that LinkPreviews keeps.
 */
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
import android.content.Context
import android.text.Html
import android.util.LruCache
import coil.ImageLoader
import coil.compose.AsyncImage
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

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
    LaunchedEffect(url) {
        // A failed or titleless load leaves info null, and the card stays empty; because failures
        // are not cached, a later composition with this url fetches again.
        if (info == null) info = LinkPreviews.load(url)
    }
    // Returning early from the composable emits no layout at all, so a link without a preview
    // takes no space.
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
        // The thumbnail slot exists only when the page gave an og:image; otherwise the text column
        // fills the whole row.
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

/**
 * Previews of the links in messages, read from the pages themselves (their Open Graph tags, else
 * their title) and kept in memory. Pages are fetched without the app's credentials.
 */
object LinkPreviews {
    private val LINK = Regex("""https?://[^\s<>"]+""")
    private val META = Regex("""<meta\s[^>]*>""", RegexOption.IGNORE_CASE)
    /**
     * Captures only plain text: a title containing any tag, or spread across a "<" character, does
     * not match.
     */
    private val TITLE = Regex("""<title[^>]*>([^<]*)</title>""", RegexOption.IGNORE_CASE)

    /** Only the head of a page is read. */
    private const val MAX_PAGE = 256L * 1024

    private val http by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
    }
    /**
     * Holds at most 64 previews, evicting the least recently used.
     */
    private val known = LruCache<String, LinkInfo>(64)
    private var images: ImageLoader? = null

    /** The first web link in [text], or null. */
    fun firstLink(text: String?): String? = text?.let { LINK.find(it)?.value }

    fun cached(url: String): LinkInfo? = known.get(url)

    /** Null when the page cannot be had or has no title. */
    suspend fun load(url: String): LinkInfo? = withContext(Dispatchers.IO) {
        // Strings OkHttp cannot parse as http or https URLs give null without any network call.
        val base = url.toHttpUrlOrNull() ?: return@withContext null
        runCatching {
            http.newCall(Request.Builder().url(base).build()).execute().use { response ->
                val body = response.body
                // The subtype must be exactly "html", so a missing content type or
                // application/xhtml+xml is rejected.
                if (!response.isSuccessful || body == null || body.contentType()?.subtype != "html") return@use null
                val source = body.source()
                // Buffers until at least MAX_PAGE bytes are held or the body ends; the snapshot
                // reads that buffer without consuming it, so a larger page is only partly parsed.
                source.request(MAX_PAGE)
                val page = source.buffer.snapshot().utf8()
                // Keys are lowercased and later duplicates overwrite earlier ones; for example,
                // `<meta property="og:title" content="A &amp; B">` becomes og:title to "A & B".
                val tags = META.findAll(page).mapNotNull { tag ->
                    val key = attribute(tag.value, "property") ?: attribute(tag.value, "name")
                    val content = attribute(tag.value, "content")
                    if (key == null || content == null) null else key.lowercase() to text(content)
                }.toMap()
                // og:title takes precedence; the title element is only a fallback.
                val title = tags["og:title"] ?: TITLE.find(page)?.groupValues?.get(1)?.let(::text)
                if (title.isNullOrBlank()) return@use null
                LinkInfo(
                    url = url,
                    title = title,
                    description = tags["og:description"] ?: tags["description"],
                    image = tags["og:image"]?.let { base.resolve(it)?.toString() },
                    site = tags["og:site_name"] ?: base.host,
                )
            }
        }.getOrNull()?.also { known.put(url, it) }
    }

    /** A loader of its own, so page images never carry the app's token. */
    fun imageLoader(context: Context): ImageLoader =
        images ?: ImageLoader(context.applicationContext).also { images = it }

    /**
     * The value must be quoted and cannot contain either quote character; the regex is built on
     * each call.
     */
    private fun attribute(tag: String, name: String): String? =
        Regex("""\b$name\s*=\s*["']([^"']*)["']""", RegexOption.IGNORE_CASE).find(tag)?.groupValues?.get(1)

    /**
     * Decodes entities and drops any markup inside the attribute or title text, then trims
     * surrounding whitespace.
     */
    private fun text(html: String): String = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim()
}
