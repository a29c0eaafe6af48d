/*
 * Draws the sparks (⚡) screen and the small spark, level and flame widgets shown elsewhere, plus
 * the check-in celebration overlay. SparksScreen is a full-screen dialog that shows only a header
 * and a loading text until a Wallet arrives. It then passes the same wallet to LevelRing and
 * CheckinWeek and builds the earned-badge set for the grid. LevelRing, Burst and CheckinBurst each
 * animate with an Animatable that is remembered across recompositions and driven from a
 * LaunchedEffect; CheckinBurst runs its pop, hold and fade in one sequence before calling onDone.
 */
package com.telnelix.courier.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telnelix.courier.R
import com.telnelix.courier.data.CheckinResult
import com.telnelix.courier.data.Flame
import com.telnelix.courier.data.Wallet
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// ⚡ 불꽃(SPARKS) 화면 — 레벨·체크인·배지

const val SPARK = "⚡"

const val FIRE = "🔥"

private const val HOURGLASS = "⏳"

private const val LOCKED_ALPHA = 0.32f         // 못 딴 배지는 흐리게

/**
 * Counted from the moment the pop spring settles, so the overlay is on screen for the spring time
 * plus 1400 ms plus the 450 ms fade.
 */
private const val BURST_HOLD_MS = 1400L        // 체크인 연출이 떠 있는 시간

// 체크인 주간 보상 7단계: day 7을 넘기면 다시 처음부터.
private val CHECKIN_SPARKS = listOf(5, 10, 15, 20, 30, 40, 50)

// code → 표시 정보. 목록 순서 = 화면에 보여줄 순서(잠긴 배지도 보인다).
val BADGES = listOf(
    Pair("CHECKIN_7", BadgeInfo("📅", R.string.badge_checkin_7, R.string.badge_checkin_7_how)),
    Pair("CHECKIN_30", BadgeInfo("🗓️", R.string.badge_checkin_30, R.string.badge_checkin_30_how)),
    Pair("FIRST_BUZZ", BadgeInfo("💋", R.string.badge_first_buzz, R.string.badge_first_buzz_how)),
    Pair("FIRST_GIFT", BadgeInfo("🎁", R.string.badge_first_gift, R.string.badge_first_gift_how)),
    Pair("GENEROUS", BadgeInfo("💎", R.string.badge_generous, R.string.badge_generous_how)),
    Pair("FLAME_7", BadgeInfo("🔥", R.string.badge_flame_7, R.string.badge_flame_7_how)),
    Pair("FLAME_30", BadgeInfo("☄️", R.string.badge_flame_30, R.string.badge_flame_30_how)),
    Pair("FLAME_100", BadgeInfo("🌋", R.string.badge_flame_100, R.string.badge_flame_100_how)),
    Pair("LEVEL_10", BadgeInfo("⭐", R.string.badge_level_10, R.string.badge_level_10_how)),
    Pair("LEVEL_25", BadgeInfo("🌟", R.string.badge_level_25, R.string.badge_level_25_how)),
    Pair("LEVEL_50", BadgeInfo("👑", R.string.badge_level_50, R.string.badge_level_50_how)),
)

/** ⚡ 잔액 — 탭하면 onClick 호출 */
@Composable
fun SparksCount(wallet: Wallet?, onClick: () -> Unit) {
    // A null wallet shows 0 instead of hiding the text, so the tap target is there even before the
    // wallet loads.
    Text(
        "$SPARK ${wallet?.sparks ?: 0}",
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 8.dp),
        color = yellow,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** 작은 레벨 태그 — level이 null이면 아무것도 그리지 않는다 */
@Composable
fun LevelTag(level: Int?, modifier: Modifier = Modifier) {
    // Returning early emits nothing, so the caller's modifier takes no space either.
    if (level == null) return
    Text(stringResource(R.string.level_short, level), modifier = modifier, color = yellow, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

/** 불꽃 연속 기록 태그 — 꺼져 가면 ⏳와 흐린 색 */
@Composable
fun FlameTag(flame: Flame?, modifier: Modifier = Modifier) {
    // A count of zero or less hides the tag just like null; a dying flame of 5 shows "🔥 5 ⏳" in
    // the muted colour.
    if (flame == null || flame.count <= 0) return
    Text("$FIRE ${flame.count}${if (flame.dying) " $HOURGLASS" else ""}", modifier = modifier, color = if (flame.dying) muted else ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/** 레벨 링: 현재 레벨 진행도를 원호로 */
@Composable
private fun LevelRing(wallet: Wallet) {
    // The Animatable starts at 0, so the first showing sweeps up from empty. A later change in
    // levelProgress restarts the effect, which animates from the current fill rather than from 0.
    // The sweep is 360 × fill, so a progress of 0.5 draws a half circle.
    val fill = remember { Animatable(0f) }
    LaunchedEffect(wallet.levelProgress) { fill.animateTo(wallet.levelProgress, tween(900, easing = FastOutSlowInEasing)) }
    Box(modifier = Modifier.size(132.dp), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The stroke is centred on the arc's path, so the arc is inset by half the stroke to
            // keep it inside the canvas. With a 132 dp box and a 9 dp stroke, the arc bounds are
            // 123 dp square, placed at 4.5 dp.
            val stroke = 9.dp.toPx()
            val inset = stroke / 2
            val arcSize = Size(size.width - stroke, size.height - stroke)
            // The full grey track is drawn first so the yellow progress arc painted next covers
            // it; swapping the two would hide the progress.
            drawArc(color = line, startAngle = -90f, sweepAngle = 360f, useCenter = false, topLeft = Offset(inset, inset), size = arcSize, style = Stroke(width = stroke, cap = StrokeCap.Round))
            // A start angle of -90° is twelve o'clock, and a positive sweep runs clockwise.
            drawArc(color = yellow, startAngle = -90f, sweepAngle = 360f * fill.value, useCenter = false, topLeft = Offset(inset, inset), size = arcSize, style = Stroke(width = stroke, cap = StrokeCap.Round))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.level_word), color = muted, fontSize = 13.sp)
            Text("${wallet.level}", color = ink, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** 7일 사이클 체크인 — 7단계가 한 줄로, 이미 받은 단계는 채워서 */
@Composable
private fun CheckinWeek(wallet: Wallet) {
    val streak = wallet.checkin.streak
    // Maps the streak onto the 7-step cycle, giving a value from 0 to 7 filled circles. Streak 0
    // gives 0, streak 1 gives 1, streak 7 gives 7, and streak 8 gives ((8-1) % 7) + 1 = 1, so the
    // row starts over on day 8.
    val todayIndex = if (streak == 0) 0 else ((streak - 1) % CHECKIN_SPARKS.size) + 1
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        CHECKIN_SPARKS.forEachIndexed { i, spark ->
            val day = i + 1
            // Day i+1 is filled when its index is below todayIndex; with todayIndex 3, days 1 to 3
            // are filled.
            val reached = i < todayIndex
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Canvas(modifier = Modifier.size(34.dp)) {
                    val r = size.minDimension / 2
                    // The open ring's radius is cut by 1.5 dp because the 2 dp stroke straddles
                    // the radius; at full radius its outer half would be clipped by the 34 dp
                    // canvas.
                    if (reached) drawCircle(color = yellow, radius = r) else drawCircle(color = line, radius = r - 1.5.dp.toPx(), style = Stroke(width = 2.dp.toPx()))
                }
                Spacer(Modifier.height(4.dp))
                Text("+$spark", color = if (reached) yellow else muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.checkin_day, day), color = muted, fontSize = 10.sp)
            }
        }
    }
}

/** 불꽃(SPARKS) 화면 — 전체 화면 다이얼로그 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SparksScreen(wallet: Wallet?, onClose: () -> Unit) {
    // Turning off the platform default width lets the content fill the screen. A back press or
    // outside dismiss calls onClose, the same as the close button.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier.fillMaxSize().backdrop().statusBarsPadding().navigationBarsPadding(),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.webapp_close), tint = ink) }
                Text(stringResource(R.string.sparks_title), color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            if (wallet == null) {
                // 지갑을 아직 못 받았으면 로딩 표시
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.loading), color = muted, fontSize = 15.sp)
                }
                // This returns only from the outer Column's content lambda, so the header row
                // stays and nothing below it is composed while loading.
                return@Column
            }
            // Only this inner column scrolls, so the close button and title stay fixed at the top.
            Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(8.dp))
                // 잔액 + 레벨 링
                Text("$SPARK ${wallet.sparks}", color = yellow, fontSize = 46.sp, fontWeight = FontWeight.Black)
                Text(stringResource(R.string.sparks_balance), color = muted, fontSize = 14.sp)
                Spacer(Modifier.height(22.dp))
                LevelRing(wallet)
                Spacer(Modifier.height(8.dp))
                // A null nextXp means there is no next level, and the text switches to the
                // top-level message.
                val next = wallet.nextXp
                Text(
                    next?.let { stringResource(R.string.level_xp, wallet.xp, it) } ?: stringResource(R.string.level_top),
                    color = muted,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(26.dp))

                // 체크인 — 7일 사이클이 한 줄에
                Section(stringResource(R.string.checkin_title))
                CheckinWeek(wallet)
                Spacer(Modifier.height(8.dp))
                // After today's claim, the text shows the streak and the next reward; before it,
                // it shows only the reward waiting to be claimed.
                Text(
                    if (wallet.checkin.claimedToday) stringResource(R.string.checkin_done, wallet.checkin.streak, wallet.checkin.nextReward) else stringResource(R.string.checkin_waiting, wallet.checkin.nextReward),
                    modifier = Modifier.padding(horizontal = 20.dp),
                    color = ink,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(22.dp))

                // 불꽃 버는 방법
                Section(stringResource(R.string.earn_title))
                // The four earn hints are static strings shown in this fixed order.
                listOf(R.string.earn_checkin, R.string.earn_chat, R.string.earn_flames, R.string.earn_gifts).forEach { res ->
                    Text(stringResource(res), modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp), color = ink, fontSize = 14.sp)
                }
                Spacer(Modifier.height(22.dp))

                // 배지 그리드 — 켜짐/꺼짐, 획득 방법은 항상 보여준다
                val earned = wallet.badges.map { it.badge }.toSet()
                // Converting to a set counts each badge code once even if the wallet lists it more
                // than once; the header shows that count against the length of BADGES.
                Section(stringResource(R.string.badges_title, earned.size, BADGES.size))
                // maxItemsInEachRow = 3 lays the badges out in three columns, wrapping to new
                // rows.
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    maxItemsInEachRow = 3,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    EarnedBadgesContent(earned)
                }
            }
        }
    }
}

@Composable
private fun Section(title: String) {
    // The title is upper-cased for the label style; scripts without case, such as Korean, pass
    // through unchanged.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), horizontalAlignment = Alignment.Start) {
        Text(title.uppercase(), color = muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        Spacer(Modifier.height(6.dp))
        HorizontalDivider(color = line)
    }
}

@Composable
internal fun BadgeCell(info: BadgeInfo, unlocked: Boolean, modifier: Modifier) {
    // The alpha is applied on the layer, so a locked cell's emoji and both texts dim together. The
    // cell keeps its full size, and the grid does not shift when a badge unlocks.
    Column(modifier = modifier.graphicsLayer { alpha = if (unlocked) 1f else LOCKED_ALPHA }, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(info.emoji, fontSize = 34.sp)
        Spacer(Modifier.height(4.dp))
        Text(stringResource(info.title), color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 2)
        Text(
            stringResource(info.how),
            color = muted,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

/** [waves] rings of sparks flying out from the centre of a [sizeDp] square, once. */
@Composable
fun Burst(waves: Int, sizeDp: Int) {
    // LaunchedEffect(Unit) starts only once per composition, so the burst plays a single time. New
    // waves or sizeDp values redraw but do not replay it.
    val t = remember { Animatable(0f) }
    LaunchedEffect(Unit) { t.animateTo(1f, tween(900, easing = FastOutSlowInEasing)) }
    Canvas(modifier = Modifier.size(sizeDp.dp)) {
        val reach = size.minDimension / 2
        repeat(waves) { wave ->
            // Each wave starts a little after the one before and travels from a quarter of the
            // way out to the edge, fading as it goes.
            val p = (t.value * (1f + 0.3f * wave) - 0.3f * wave).coerceIn(0f, 1f)
            // Radius grows linearly from 0.25 × reach at p = 0 to the full reach at p = 1.
            val r = reach * (0.25f + 0.75f * p)
            for (i in 0 until 12) {
                // There are twelve rays 30° apart. Each wave rotates by 15°, so wave 1's rays fall
                // between wave 0's and wave 2 lines up with wave 0 again.
                val a = (i * 30 + wave * 15) * PI.toFloat() / 180f
                val dir = Offset(cos(a), sin(a))
                // Each ray is a short segment from 0.8 r out to r. Its alpha 1 − p makes it fully
                // clear when the wave reaches the edge.
                drawLine(yellow.copy(alpha = 1f - p), center + dir * (r * 0.8f), center + dir * r, strokeWidth = 4.dp.toPx(), cap = StrokeCap.Round)
            }
        }
    }
}

/**
 * 체크인 연출 — 화면 전체로 +보상을 튀긴다 → 페이드아웃 → onDone.
 * 스프링 팝 + 버스트.
 */
@Composable
fun CheckinBurst(result: CheckinResult, onDone: () -> Unit) {
    // Scale starts at 0.2. The 0.38 damping ratio is underdamped, so the spring overshoots past 1
    // before settling, which gives the pop.
    val pop = remember { Animatable(0.2f) }
    val fade = remember { Animatable(1f) }
    // The steps run in order in one coroutine, so onDone fires only after the fade ends. If the
    // overlay leaves composition first, the coroutine is cancelled and onDone is not called.
    LaunchedEffect(result) {
        pop.animateTo(1f, spring(dampingRatio = 0.38f, stiffness = Spring.StiffnessLow))
        delay(BURST_HOLD_MS)
        fade.animateTo(0f, tween(450))
        onDone()
    }
    // The fade is applied to the whole box, so the burst rays and the reward text disappear
    // together.
    Box(modifier = Modifier.fillMaxSize().graphicsLayer { alpha = fade.value }, contentAlignment = Alignment.Center) {
        // One wave on a 280 dp square, drawn behind the text because it comes first in the Box.
        Burst(1, 280)
        Column(
            modifier = Modifier.graphicsLayer { scaleX = pop.value; scaleY = pop.value },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(SPARK, fontSize = 96.sp)
            Text("+${result.reward}", color = yellow, fontSize = 44.sp, fontWeight = FontWeight.Black)
            // The streak shown is the one in the check-in result, not the wallet's, so it matches
            // the reward displayed above it.
            Text(stringResource(R.string.checkin_streak, result.streak), color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
