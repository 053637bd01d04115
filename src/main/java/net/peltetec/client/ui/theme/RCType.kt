package net.peltetec.client.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Role-based text styles.
 */
object RCType {

    /** Screen heading. */
    val screenTitle = TextStyle(
        fontSize = 28.sp,
        fontWeight = FontWeight.Light,
        letterSpacing = 0.sp,
        lineHeight = 34.sp,
    )

    /** Section heading. */
    val sectionTitle = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = 0.sp,
        lineHeight = 25.sp,
    )

    /** List-row primary line. */
    val rowTitle = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.sp,
        lineHeight = 21.sp,
    )

    /** List-row secondary line. */
    val rowSubtitle = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Light,
        letterSpacing = 0.sp,
        lineHeight = 18.sp,
    )

    /** Message text. */
    val messageBody = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = 0.sp,
        lineHeight = 21.sp,
    )

    /** Message timestamps. */
    val timestamp = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Light,
        letterSpacing = 0.sp,
        lineHeight = 16.sp,
    )

    /** Captions and footnotes. */
    val caption = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = 0.sp,
        lineHeight = 16.sp,
    )
}
