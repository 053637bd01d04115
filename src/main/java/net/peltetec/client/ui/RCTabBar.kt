/*
 * Draws a floating capsule tab bar and works out how much bottom space it occupies.
 * tabBarBottomGap is the one source for the bar's distance from the bottom edge: RCTabBar pads by
 * it, and tabBarClearance adds the bar height and a margin to it, so content that uses the
 * clearance stays clear of the bar. RCTabBar keeps no state of its own. It draws from the selected
 * tab and the badge map it is given, and reports taps through onSelect, so the caller must pass
 * the new selection back in for the highlight to move.
 */
package net.peltetec.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.sp
import net.peltetec.client.ui.theme.RC

/**
 * Distance between the bottom edge and the floating tab bar: the navigation-bar
 * inset, but never less than [RCTabBarMetrics.minBottomGap].
 */
@Composable
fun tabBarBottomGap(): Dp {
    // The navigation-bar inset is read in pixels, so the density converts it to Dp before it is
    // compared. For example, 63 px at density 2.625 becomes 24 dp, and that value is used only if
    // it exceeds minBottomGap.
    val density = LocalDensity.current
    return max(
        with(density) { WindowInsets.navigationBars.getBottom(density).toDp() },
        RCTabBarMetrics.minBottomGap,
    )
}

/**
 * Total bottom space taken by the floating tab bar, including a small margin,
 * for content that has to stay clear of it.
 */
@Composable
fun tabBarClearance(): Dp = tabBarBottomGap() + RCTabBarMetrics.barHeight + 8.dp

/**
 * The floating capsule tab bar: a vector-drawn glyph and label per tab, with an
 * optional count badge. The selected tab gets a filled background and an
 * accent-tinted icon and label; every tab keeps the fixed width
 * [RCTabBarMetrics.itemWidth]. The capsule floats above the bottom edge by
 * [tabBarBottomGap].
 */
@Composable
fun RCTabBar(
    selected: MainTab,
    onSelect: (MainTab) -> Unit,
    modifier: Modifier = Modifier,
    /**
     * Badge count per tab; tabs without an entry or with a count of 0 show no badge.
     */
    badges: Map<MainTab, Int> = emptyMap(),
) {
    val capsule = CircleShape
    // compositeOver blends the separator colour over the opaque raised surface. The highlight
    // therefore comes out opaque even if the separator colour is translucent.
    val selectedFill = RC.colors.separator.compositeOver(RC.colors.surfaceRaised)
    // The outer Box spans the full width and carries the bottom gap. BottomCenter alignment
    // centres the narrower capsule horizontally.
    Box(
        modifier
            .fillMaxWidth()
            .padding(bottom = tabBarBottomGap()),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Modifier order matters here. The shadow comes before the background so it is drawn
        // beneath the capsule. The padding comes after the background so the inset falls inside
        // the coloured capsule. selectableGroup groups the tabs for accessibility services.
        Row(
            Modifier
                .testTag("tabBar")
                .height(RCTabBarMetrics.barHeight)
                .shadow(
                    16.dp,
                    capsule,
                    ambientColor = RC.colors.shadow,
                    spotColor = RC.colors.shadow,
                )
                .background(RC.colors.surfaceRaised, capsule)
                .padding(RCTabBarMetrics.inset)
                .selectableGroup(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Every MainTab entry is shown, in declaration order. The bar is therefore entries ×
            // itemWidth + 2 × inset wide.
            MainTab.entries.forEach { tab ->
                val isSelected = tab == selected
                // A tab with no entry counts as 0, and any count of 0 or below shows no badge,
                // because both the badge and its state description require badge > 0.
                val badge = badges[tab] ?: 0
                // Each item is barHeight minus twice the inset tall, so it fits exactly inside the
                // padded row. The clip comes before the background and selectable, so both the
                // fill and the touch feedback take the capsule shape.
                Column(
                    Modifier
                        .width(RCTabBarMetrics.itemWidth)
                        .height(RCTabBarMetrics.barHeight - RCTabBarMetrics.inset * 2)
                        .clip(capsule)
                        .then(if (isSelected) Modifier.background(selectedFill) else Modifier)
                        .selectable(
                            selected = isSelected,
                            role = Role.Tab,
                            onClick = { onSelect(tab) },
                        )
                        .then(if (badge > 0) Modifier.semantics { stateDescription = "$badge" } else Modifier)
                        .testTag(tab.tag),
                    verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The badge is anchored to the icon's top-right corner and then offset 8 dp
                    // right and 4 dp up, so it overhangs the glyph. The offset moves only where
                    // the badge is drawn, not the layout size of the Box.
                    Box(contentAlignment = Alignment.TopStart) {
                        RCIconView(
                            tab.icon,
                            RCTabBarMetrics.glyph,
                            tint = if (isSelected) RC.colors.accent else RC.colors.textSecondary,
                            modifier = Modifier.size(RCTabBarMetrics.glyph),
                        )
                        if (badge > 0) {
                            Text(
                                "$badge",
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .offset(8.dp, (-4).dp)
                                    .background(RC.colors.danger, CircleShape)
                                    .padding(horizontal = 5.dp),
                                color = RC.colors.textOnAccent,
                                fontSize = 11.sp,
                            )
                        }
                    }
                    // The label is limited to one line because every item has the same fixed
                    // width.
                    Text(
                        tab.label,
                        color = if (isSelected) RC.colors.accent else RC.colors.textPrimary,
                        maxLines = 1,
                        style = RCTabBarMetrics.label,
                    )
                }
            }
        }
    }
}
