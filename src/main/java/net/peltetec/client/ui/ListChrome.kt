/*
 * Shared Jetpack Compose building blocks for list-style screens: a fixed-height top bar with an
 * optional trailing action, a circular icon button, a screen heading, a search field, a row
 * chevron and an empty-state block. Each composable is stateless and takes its colors, spacing and
 * type from the RC theme tokens, so callers own any state, such as the search text.
 * LocalTabBarClearance exposes a Dp through composition so descendants can read a clearance value
 * that an ancestor provides.
 */
package net.peltetec.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace
import net.peltetec.client.ui.theme.RCType

/**
 * Reads made without any enclosing provider get 0.dp from this default.
 */
val LocalTabBarClearance: ProvidableCompositionLocal<Dp> =
    compositionLocalOf { 0.dp }

/** Height of the screen top bar row. */
internal val ScreenTopBarHeight = 54.dp

/**
 * The bar keeps its 54dp height even when there is no action, so content placed below it sits at
 * the same offset either way.
 */
@Composable
internal fun ScreenTopBar(
    action: (@Composable () -> Unit)? = null,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(ScreenTopBarHeight)
            .padding(end = 18.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // With a null action the box still lays out and simply stays empty.
        if (action != null) {
            action()
        }
    }
}

// --- Circular toolbar button -----------------------------------------------

@Composable
internal fun CircleIconButton(
    icon: RCIcon,
    label: String,
    tag: String,
    onClick: () -> Unit,
    glyph: Dp = 26.dp,
) {
    // The outer 48dp box is the touch and test target; clipping to CircleShape before clickable
    // keeps the press ripple inside the circle rather than the square bounds.
    Box(
        modifier = Modifier
            .size(48.dp)
            .testTag(tag)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) {
                // The label becomes the button's spoken name; mergeDescendants = false leaves
                // child semantics as they are.
                this.contentDescription = label
            },
        contentAlignment = Alignment.Center,
    ) {
        // The visible 44dp raised disc sits inside the 48dp target, leaving 2dp on each side, and
        // its shadow uses the theme shadow color for both ambient and spot light.
        Box(
            modifier = Modifier
                .size(44.dp)
                .shadow(
                    8.dp,
                    CircleShape,
                    ambientColor = RC.colors.shadow,
                    spotColor = RC.colors.shadow,
                )
                .background(RC.colors.surfaceRaised, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph defaults to 26dp and is drawn in the accent color.
            RCIconView(icon, size = glyph, tint = RC.colors.accent)
        }
    }
}

// --- Screen header -----------------------------------------------------

@Composable
internal fun ScreenHeader(
    title: String,
    modifier: Modifier = Modifier,
) {
    // Marking the text as a heading lets accessibility services jump between screen titles.
    Text(
        text = title,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = RCSpace.lg)
            .semantics(mergeDescendants = false) { heading() },
        color = RC.colors.textPrimary,
        style = RCType.screenTitle,
    )
}

// --- Search ------------------------------------------------------------

/**
 * Search field with a sunken rounded background, a search icon, the
 * placeholder while empty, and a clear button while there is text.
 * Uses [BasicTextField] so the field draws its own background.
 */
@Composable
internal fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    clearLabel: String,
    modifier: Modifier = Modifier,
    tag: String = "search.field",
) {
    // The typed text uses the same messageBody style as the placeholder below, so both render at
    // the same size and position.
    val textStyle = RCType.messageBody.copy(color = RC.colors.textPrimary)
    val cursorBrush = SolidColor(RC.colors.accent)
    // The field is controlled: it shows only the value passed in, and each edit goes through
    // onValueChange, so the caller must store the new text for typing to appear.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = RCSpace.lg)
            .testTag(tag)
            .semantics(mergeDescendants = false) { this.contentDescription = placeholder },
        textStyle = textStyle,
        singleLine = true,
        cursorBrush = cursorBrush,
        decorationBox = { innerField ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(RCRadius.field))
                    .background(RC.colors.surfaceSunken)
                    .padding(horizontal = RCSpace.md, vertical = RCSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(RCSpace.sm),
            ) {
                RCIconView(RCIcon.Search, size = 17.dp, tint = RC.colors.textTertiary)
                // weight(1f) gives the text area all width left over after the search icon and the
                // optional clear button; stacking the placeholder and innerField in one Box puts
                // the placeholder exactly where the text will appear.
                Box(modifier = Modifier.weight(1f)) {
                    // The placeholder is drawn only while empty, and innerField is still composed
                    // after it so the cursor stays visible over the placeholder.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = RC.colors.textTertiary,
                            maxLines = 1,
                            style = RCType.messageBody,
                        )
                    }
                    innerField()
                }
                // The clear button appears only while there is text; tapping it sends an empty
                // string through onValueChange, and its tag extends the field tag, giving
                // "search.field.clear" by default.
                if (value.isNotEmpty()) {
                    Icon(
                        imageVector = Icons.Filled.Cancel,
                        contentDescription = clearLabel,
                        modifier = Modifier
                            .size(18.dp)
                            .clip(CircleShape)
                            .clickable(role = Role.Button) { onValueChange("") }
                            .testTag("$tag.clear"),
                        tint = RC.colors.textTertiary,
                    )
                }
            }
        },
    )
}

// --- Row chevron -------------------------------------------------------

/** Faded tertiary ">" disclosure chevron drawn as a Canvas path. */
@Composable
internal fun RowChevron(modifier: Modifier = Modifier) {
    // The tertiary color at 55% alpha gives the chevron its faded look.
    val tint = RC.colors.textTertiary.copy(alpha = 0.55f)
    // clearAndSetSemantics with an empty block hides the purely decorative chevron from
    // accessibility services.
    androidx.compose.foundation.Canvas(
        modifier = modifier
            .size(width = 8.dp, height = 14.dp)
            .clearAndSetSemantics { },
    ) {
        val w = size.width
        val h = size.height
        // Each point is inset by half the stroke width so the stroke and its round caps stay
        // inside the canvas; at 8x14dp and density 1, sw is 2px and the points are (1,1), (7,7)
        // and (1,13).
        val sw = 2.dp.toPx()
        val path = Path().apply {
            moveTo(sw / 2f, sw / 2f)
            lineTo(w - sw / 2f, h / 2f)
            lineTo(sw / 2f, h - sw / 2f)
        }
        drawPath(path, tint, style = androidx.compose.ui.graphics.drawscope.Stroke(
            width = sw,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ))
    }
}

// --- Empty state -------------------------------------------------------

@Composable
internal fun EmptyState(
    icon: RCIcon,
    title: String,
    message: String,
    modifier: Modifier = Modifier,
) {
    // The 300dp minimum height combined with vertical centering keeps the icon, title and message
    // grouped in the middle of at least that much space, spaced RCSpace.lg apart.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 300.dp)
            .padding(horizontal = RCSpace.lg),
        verticalArrangement = Arrangement.spacedBy(RCSpace.lg, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RCIconView(icon, size = 48.dp, tint = RC.colors.textTertiary)
        Text(
            title,
            color = RC.colors.textPrimary,
            style = RCType.sectionTitle,
            textAlign = TextAlign.Center,
        )
        Text(
            message,
            color = RC.colors.textSecondary,
            style = RCType.rowSubtitle,
            textAlign = TextAlign.Center,
        )
    }
}
