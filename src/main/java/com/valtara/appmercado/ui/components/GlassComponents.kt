/*
 * Builds a family of Compose components that share one frosted-glass look: a light or dark
 * palette, an ambient orb background, a generic glass surface, and bars, buttons, pills, dialogs
 * and a divider made from the same colours. Every component except GlassGradientButton calls
 * glassPalette() with no argument, so it reads the system dark setting at its own call site and
 * needs no palette parameter. GlassSection, GlassDialog and GlassProgressDialog put their content
 * inside GlassSurface. The bars, icon button, dock and pill draw their own gradient fills and
 * borders from the same palette fields. Clicks and dismissals go to caller lambdas, and
 * GlassFilterPill is the only component that keeps animation state.
 */
package com.valtara.appmercado.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valtara.appmercado.ui.theme.GlassCoral
import com.valtara.appmercado.ui.theme.GlassEmerald
import com.valtara.appmercado.ui.theme.GlassViolet
import com.valtara.appmercado.ui.theme.SurfaceDark
import com.valtara.appmercado.ui.theme.SurfaceLight
import com.valtara.appmercado.ui.theme.SurfaceVariantDark
import com.valtara.appmercado.ui.theme.SurfaceVariantLight

/**
 * Returns one of two fixed palettes, chosen by the dark flag. The palette is remembered with dark
 * as its key, so each call site builds it once and rebuilds it only when the system switches
 * between light and dark mode.
 */
@Composable
fun glassPalette(dark: Boolean = isSystemInDarkTheme()): GlassPalette = remember(dark) {
    // The dark palette uses stronger orb and highlight tints and lower fill opacity than the light
    // one. Components also scale many alphas on isDark, so the two sets are tuned together with
    // those per-component choices.
    if (dark) {
        GlassPalette(
            isDark = true,
            backgroundBase = Color(0xFF070B16),
            orbPrimary = Color(0xFF3B82F6),
            orbSecondary = Color(0xFF10B981),
            orbAccent = Color(0xFF8B5CF6),
            glassTop = Color(0xFF1A2540).copy(alpha = 0.72f),
            glassBottom = Color(0xFF0F172A).copy(alpha = 0.56f),
            glassElevatedTop = Color(0xFF1E293B).copy(alpha = 0.88f),
            glassElevatedBottom = Color(0xFF0F172A).copy(alpha = 0.80f),
            specularStart = Color.White.copy(alpha = 0.28f),
            specularEnd = Color.White.copy(alpha = 0.05f),
            textPrimary = Color(0xFFF8FAFC),
            textSecondary = Color(0xFF94A3B8),
            textMuted = Color(0xFF64748B),
            accentBlue = Color(0xFF38BDF8),
            accentGreen = Color(0xFF34D399),
            accentAmber = Color(0xFFFBBF24),
            accentCoral = Color(0xFFFB7185),
            accentMint = GlassEmerald,
            accentLavender = GlassViolet,
            accentRose = GlassCoral,
            accentPurple = Color(0xFF8B5CF6),
            chipBg = SurfaceVariantDark,
            surface = SurfaceDark,
            dividerColor = Color(0xFF334155).copy(alpha = 0.45f),
            inputBg = Color(0xFF0F172A).copy(alpha = 0.50f),
            border = Color.White.copy(alpha = 0.10f),
            shadowColor = Color.Black.copy(alpha = 0.45f)
        )
    } else {
        // The light palette uses near-opaque white glass fills. Its shadow colour has a much lower
        // alpha than the dark one (0.12 against 0.45), so shadows stay soft on the pale
        // background.
        GlassPalette(
            isDark = false,
            backgroundBase = Color(0xFFEAF1FB),
            orbPrimary = Color(0xFF1E52E8),
            orbSecondary = Color(0xFF10B981),
            orbAccent = Color(0xFF7C3AED),
            glassTop = Color.White.copy(alpha = 0.86f),
            glassBottom = Color(0xFFF8FAFC).copy(alpha = 0.68f),
            glassElevatedTop = Color.White.copy(alpha = 0.94f),
            glassElevatedBottom = Color(0xFFF1F5F9).copy(alpha = 0.86f),
            specularStart = Color.White.copy(alpha = 0.95f),
            specularEnd = Color(0xFF94A3B8).copy(alpha = 0.22f),
            textPrimary = Color(0xFF0F172A),
            textSecondary = Color(0xFF475569),
            textMuted = Color(0xFF94A3B8),
            accentBlue = Color(0xFF1E52E8),
            accentGreen = Color(0xFF059669),
            accentAmber = Color(0xFFD97706),
            accentCoral = Color(0xFFE11D48),
            accentMint = GlassEmerald,
            accentLavender = GlassViolet,
            accentRose = GlassCoral,
            accentPurple = Color(0xFF7C3AED),
            chipBg = SurfaceVariantLight,
            surface = SurfaceLight,
            dividerColor = Color(0xFFCBD5E1).copy(alpha = 0.35f),
            inputBg = Color.White.copy(alpha = 0.65f),
            border = Color(0xFF64748B).copy(alpha = 0.16f),
            shadowColor = Color(0xFF1E3A8A).copy(alpha = 0.12f)
        )
    }
}

/**
 * Fondo ambiental con orbes de color dibujados en un Canvas.
 */
@Composable
fun AmbientGlassBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // The palette gives both the base background colour and the orb colours, so the background
    // switches with light and dark mode.
    val p = glassPalette()
    // Box stacks its children in order, so the Canvas is drawn first and content() is laid out on
    // top of the orbs.
    Box(modifier = modifier.fillMaxSize().background(p.backgroundBase)) {
        // The canvas fills the whole box, and every orb position is a fraction of its size. The
        // orbs scale with the screen rather than sitting at fixed offsets.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height

            // A radial gradient fades out across the same radius as the circle it fills. With
            // Transparent as the last stop, each orb ends in a soft edge and not a hard circle
            // rim.
            fun orb(colors: List<Color>, cx: Float, cy: Float, r: Float) {
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = colors,
                        center = Offset(cx, cy),
                        radius = r
                    ),
                    radius = r,
                    center = Offset(cx, cy)
                )
            }

            // The radius of every orb is taken from the width alone, so orbs stay round on any
            // aspect ratio. For a 400 by 800 px canvas, this orb is centred at (40, 48) with
            // radius 340: alpha 0.24 at the centre, 0.08 halfway out, and none at the edge in dark
            // mode.
            orb(
                listOf(
                    p.orbPrimary.copy(alpha = if (p.isDark) 0.24f else 0.18f),
                    p.orbPrimary.copy(alpha = if (p.isDark) 0.08f else 0.05f),
                    Color.Transparent
                ),
                w * 0.10f, h * 0.06f, w * 0.85f
            )
            // Orbs are drawn in order with alpha blending, so where this orb overlaps the first
            // one, their tints add up rather than replace each other.
            orb(
                listOf(
                    p.orbSecondary.copy(alpha = if (p.isDark) 0.18f else 0.14f),
                    p.orbSecondary.copy(alpha = if (p.isDark) 0.05f else 0.04f),
                    Color.Transparent
                ),
                w * 0.92f, h * 0.24f, w * 0.72f
            )
            orb(
                listOf(
                    p.orbAccent.copy(alpha = if (p.isDark) 0.17f else 0.12f),
                    p.orbAccent.copy(alpha = if (p.isDark) 0.04f else 0.03f),
                    Color.Transparent
                ),
                w * 0.22f, h * 0.82f, w * 0.82f
            )
            // This orb has only two gradient stops, so it fades in a straight line from 0.14 (or
            // 0.10 in light mode) at the centre to nothing at the edge. Its centre sits near the
            // bottom-right corner, so much of it falls outside the canvas.
            orb(
                listOf(
                    p.orbPrimary.copy(alpha = if (p.isDark) 0.14f else 0.10f),
                    Color.Transparent
                ),
                w * 0.90f, h * 0.95f, w * 0.65f
            )
        }
        // The content receives BoxScope, so callers can align children inside the full-size
        // background.
        content()
    }
}

/** Superficie cristal genérica (cards, paneles, columnas, diálogos). */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(20.dp),
    highlighted: Boolean = false,
    highlightColor: Color = MaterialTheme.colorScheme.primary,
    elevation: Dp = 6.dp,
    elevated: Boolean = false,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    border: Dp = if (highlighted) 1.5.dp else 1.dp,
    content: @Composable BoxScope.() -> Unit
) {
    // The fill and border are worked out from three flags: elevated picks the denser fill pair,
    // highlighted adds the accent colour, and border sets the stroke width.
    val p = glassPalette()
    val fillTop = if (elevated) p.glassElevatedTop else p.glassTop
    val fillBottom = if (elevated) p.glassElevatedBottom else p.glassBottom
    // When highlighted, the highlight colour is added as an extra first stop. The top of the
    // surface is tinted, and the tint blends down into the normal glass fill.
    val fillBrush = if (highlighted) {
        Brush.verticalGradient(
            listOf(
                highlightColor.copy(alpha = if (p.isDark) 0.28f else 0.18f),
                fillTop,
                fillBottom
            )
        )
    } else {
        Brush.verticalGradient(listOf(fillTop, fillBottom))
    }
    // The unhighlighted border runs from specularStart to specularEnd along a diagonal, which
    // gives a lit edge on one corner that fades toward the other.
    val borderBrush = if (highlighted) {
        Brush.linearGradient(
            listOf(
                highlightColor.copy(alpha = if (p.isDark) 0.9f else 0.75f),
                highlightColor.copy(alpha = if (p.isDark) 0.35f else 0.28f)
            )
        )
    } else {
        Brush.linearGradient(listOf(p.specularStart, p.specularEnd))
    }
    // The same colour is used for the ambient and spot shadows. A highlighted surface glows in its
    // accent colour instead of casting the palette's neutral shadow.
    val glow = if (highlighted) highlightColor.copy(alpha = 0.35f) else p.shadowColor

    // The order of the modifiers matters here. The caller's modifier is applied first, so its size
    // or padding holds the whole surface. The shadow comes before the clip, so it is drawn outside
    // the shape and is not cut off. The background, border and click ripple follow the clip, so
    // they stay inside the shape. contentPadding comes last, so it only insets the children. A
    // highlighted surface gets 4dp more shadow, which makes 10dp with the defaults.
    Box(
        modifier = modifier
            .then(
                Modifier.shadow(
                    elevation = if (highlighted) elevation + 4.dp else elevation,
                    shape = shape,
                    clip = false,
                    ambientColor = glow,
                    spotColor = glow
                )
            )
            .clip(shape)
            .background(fillBrush)
            // A border of 0.dp draws none (Modifier.border would draw a hairline).
            .then(
                if (border > 0.dp) Modifier.border(width = border, brush = borderBrush, shape = shape)
                else Modifier
            )
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
        content = content
    )
}

/** Sección cristal: encabezado con icono y título, y el contenido en columna debajo. */
@Composable
fun GlassSection(
    title: String,
    icon: ImageVector,
    iconTint: Color,
    contentPadding: Dp,
    verticalSpacing: Dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // The palette is read here only for the header text colour. The surface colours come from
    // GlassSurface's own call.
    val p = glassPalette()
    // The section always fills the width, and one contentPadding value is applied on all four
    // sides.
    GlassSurface(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(contentPadding)) {
        // spacedBy puts the same verticalSpacing between the header row and each child that
        // content() emits, so callers do not add their own spacers between items.
        Column(verticalArrangement = Arrangement.spacedBy(verticalSpacing)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative (contentDescription is null), because the title text next
                // to it already names the section.
                Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = iconTint)
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = title, color = p.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            content()
        }
    }
}

/**
 * Barra superior cristal para las pantallas de la App.
 * - [navigationIcon]: slot opcional a la izquierda.
 * - [title]/[subtitle]: texto centrado.
 * - [eyebrow]: etiqueta pequeña sobre el título.
 * - [titleContent]: slot alternativo al título.
 * - [actions]: fila de iconos a la derecha.
 * - [bottomContent]: slot adicional bajo el título.
 * - Se empuja sobre la status bar automáticamente.
 */
@Composable
fun GlassTopBar(
    modifier: Modifier = Modifier,
    title: String? = null,
    subtitle: String? = null,
    navigationIcon: (@Composable () -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    titleContent: (@Composable () -> Unit)? = null,
    bottomContent: (@Composable ColumnScope.() -> Unit)? = null,
    eyebrow: String? = null
) {
    // The bar uses the elevated top glass colour above a more transparent base glass colour, so
    // content that scrolls beneath it shows through a little toward the bottom edge.
    val p = glassPalette()
    // statusBarsPadding comes after background, so the gradient extends up behind the status bar
    // while the children start below it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(
                        p.glassElevatedTop,
                        p.glassTop.copy(alpha = if (p.isDark) 0.65f else 0.82f)
                    )
                )
            )
            .statusBarsPadding()
    ) {
        // The three slots share one Box, so they overlap in the same space. The navigation icon
        // and the actions are pinned to the two ends, and the title is centred between them. A
        // minimum height of 60dp keeps the bar the same height when the title is short or missing.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 60.dp)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            // Izquierda: icono(s) de navegación
            if (navigationIcon != null) {
                // align(CenterStart) pins the navigation slot to the start edge however wide the
                // title is.
                Box(modifier = Modifier.align(Alignment.CenterStart)) {
                    navigationIcon()
                }
            }

            // Centro: título (o contenido personalizado). Deja sitio a los lados
            // para el icono de navegación y las acciones.
            if (titleContent != null) {
                // titleContent takes priority: when it is set, title, subtitle and eyebrow are all
                // ignored. Its side padding depends on which side slots exist. For example, with a
                // navigation icon and no actions it is inset 48dp at the start and 4dp at the end.
                Box(
                    modifier = Modifier.padding(
                        start = if (navigationIcon != null) 48.dp else 4.dp,
                        end = if (actions != null) 88.dp else 4.dp
                    ),
                    contentAlignment = Alignment.Center
                ) {
                    titleContent()
                }
            } else if (title != null) {
                // Unlike titleContent, the text title always reserves 52dp on both sides whether
                // or not there is an icon or actions, so the text stays centred on the bar.
                Column(
                    modifier = Modifier.padding(horizontal = 52.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // A small label above the title, skipped when blank.
                    if (!eyebrow.isNullOrBlank()) {
                        Text(
                            text = eyebrow,
                            style = MaterialTheme.typography.labelSmall,
                            color = p.textSecondary,
                            fontSize = 10.sp,
                            maxLines = 1
                        )
                    }
                    // The title is limited to one line and ends with an ellipsis when it is too
                    // long, so a long title never grows the bar or runs under the side slots.
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        color = p.textPrimary,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 17.sp,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // A subtitle is shown only when it has visible characters, so an empty or
                    // blank string adds no line and no height.
                    if (!subtitle.isNullOrBlank()) {
                        Text(
                            text = subtitle,
                            style = MaterialTheme.typography.labelSmall,
                            color = p.textSecondary,
                            fontSize = 11.sp,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }

            // Derecha: acciones
            if (actions != null) {
                // The actions Row receives the caller's RowScope lambda directly and spaces the
                // caller's icons 6dp apart at the end edge.
                Row(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    content = actions
                )
            }
        }

        // Slot inferior opcional bajo el título
        if (bottomContent != null) {
            // The bottom slot sits below the 60dp row and above the hairline, with the same 14dp
            // side inset as the row.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp, end = 14.dp, bottom = 10.dp)
            ) {
                bottomContent()
            }
        }

        // A 1dp line is always drawn at the bottom of the bar. It fades to transparent at both
        // ends and is brighter in light mode (0.75 alpha against 0.30).
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(Color.Transparent, p.specularStart.copy(alpha = if (p.isDark) 0.30f else 0.75f), Color.Transparent)
                    )
                )
        )
    }
}

/** Botón de icono con superficie cristal (uso en TopBars y acciones). */
@Composable
fun GlassIconButton(
    onClick: () -> Unit,
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    iconSize: Dp = 20.dp,
    tint: Color? = null,
    highlighted: Boolean = false,
    highlightColor: Color = MaterialTheme.colorScheme.primary,
    enabled: Boolean = true
) {
    // The tint is resolved in order: an explicit tint wins, otherwise highlightColor when
    // highlighted, otherwise the palette's primary text colour.
    val p = glassPalette()
    val resolvedTint = tint
        ?: if (highlighted) highlightColor else p.textPrimary
    // The background gradient is either the highlight colour at two alphas or the plain glass
    // pair, so a highlighted button reads as tinted glass and not as a solid fill.
    val bgStart = if (highlighted) highlightColor.copy(alpha = if (p.isDark) 0.30f else 0.22f) else p.glassTop
    val bgEnd = if (highlighted) highlightColor.copy(alpha = if (p.isDark) 0.14f else 0.10f) else p.glassBottom
    val borderBrush = if (highlighted) {
        Brush.linearGradient(
            listOf(
                highlightColor.copy(alpha = if (p.isDark) 0.85f else 0.85f),
                highlightColor.copy(alpha = if (p.isDark) 0.25f else 0.25f)
            )
        )
    } else Brush.linearGradient(listOf(p.specularStart, p.specularEnd))

    // The clip comes before the background, border and clickable, so the fill, the ring and the
    // press ripple all stay within the circle. The caller's modifier is applied before size.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(bgStart, bgEnd)))
            .border(1.dp, borderBrush, CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Disabling only dims the icon to 35% alpha and turns off clicks. The background and
        // border look the same whether the button is enabled or not.
        val iconTint = if (enabled) resolvedTint else resolvedTint.copy(alpha = 0.35f)
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = iconTint
        )
    }
}

/**
 * Dock flotante inferior con estética cristal.
 * Pone el content (items) en una fila centrada verticalmente con 8dp de separación.
 * El dock se auto-padea sobre la navigation bar del sistema con [navigationBarsPadding].
 */
@Composable
fun GlassFloatingDock(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    // The dock always uses the elevated glass pair, so it reads as sitting above any GlassSurface
    // cards behind it.
    val p = glassPalette()
    val shape = RoundedCornerShape(24.dp)
    // The outer Box only positions the dock. navigationBarsPadding lifts it clear of the system
    // bar, and the extra 16/12dp padding leaves a gap so the dock floats free of the screen edges.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // The shadow is applied before the clip, so the 16dp shadow spreads outside the rounded
        // shape. The clip then keeps the gradient and border inside the 24dp corners.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    Modifier.shadow(
                        elevation = 16.dp,
                        shape = shape,
                        clip = false,
                        ambientColor = p.shadowColor,
                        spotColor = p.shadowColor
                    )
                )
                .clip(shape)
                .background(
                    Brush.verticalGradient(
                        listOf(p.glassElevatedTop, p.glassElevatedBottom)
                    )
                )
                .border(1.dp, Brush.linearGradient(listOf(p.specularStart, p.specularEnd)), shape)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}

/** Pill cristal para filtros o selectores. */
@Composable
fun GlassFilterPill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    accentColor: Color = MaterialTheme.colorScheme.primary,
    leadingIcon: ImageVector? = null,
    emoji: String? = null
) {
    // Each of the four visual properties below animates by itself toward its target whenever
    // selected changes, so toggling the pill gives a smooth change and not a jump.
    val p = glassPalette()
    // The scale runs from 1.0 to 1.03 over 180 ms. Because scale is applied as a drawing
    // transform, the pill looks 3% larger without changing its layout size, so the pills next to
    // it do not move.
    val scale by animateFloatAsState(if (selected) 1.03f else 1.0f, tween(180), label = "pillScale")
    val bg by animateColorAsState(
        targetValue = if (selected) accentColor.copy(alpha = if (p.isDark) 0.28f else 0.18f)
        else p.glassTop.copy(alpha = if (p.isDark) 0.55f else 0.72f),
        animationSpec = tween(200),
        label = "pillBg"
    )
    val border by animateColorAsState(
        targetValue = if (selected) accentColor.copy(alpha = 0.85f)
        else p.specularStart.copy(alpha = 0.45f),
        animationSpec = tween(200),
        label = "pillBorder"
    )
    // When selected, the text becomes white in dark mode but takes the accent colour in light
    // mode, so it stays readable on the pale 0.18-alpha accent fill.
    val textColor by animateColorAsState(
        targetValue = if (selected) if (p.isDark) Color.White else accentColor else p.textSecondary,
        animationSpec = tween(200),
        label = "pillText"
    )

    // The clip and clickable are applied to the modifier before the Surface, so the ripple follows
    // the pill's rounded outline. RoundedCornerShape(50) means 50 percent, which makes the ends
    // fully round at any height.
    Surface(
        modifier = modifier
            .scale(scale)
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(50),
        color = bg,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(
            width = if (selected) 1.3.dp else 1.dp,
            color = border
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An emoji takes priority over leadingIcon, and at most one of the two is shown. The
            // icon tint switches at once, while the text colour animates.
            if (emoji != null) {
                Text(text = emoji, fontSize = 13.sp)
            } else if (leadingIcon != null) {
                Icon(
                    imageVector = leadingIcon,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = if (selected) accentColor else p.textSecondary
                )
            }
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = textColor,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}

/**
 * Botón con gradiente para acciones principales.
 * Acepta icono opcional a la izquierda y un texto principal.
 */
@Composable
fun GlassGradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    colors: List<Color> = listOf(MaterialTheme.colorScheme.primary, Color(0xFF2563EB)),
    contentColor: Color = Color.White,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(16.dp),
    height: Dp = 46.dp,
    shadowColor: Color = colors.first()
) {
    // When disabled, every colour in the gradient keeps its hue but drops to 35% alpha, so the
    // button fades instead of turning grey.
    val brush = if (enabled) Brush.horizontalGradient(colors) else Brush.horizontalGradient(
        colors.map { it.copy(alpha = 0.35f) }
    )
    // colors must be non-empty, because the default shadowColor is colors.first(). The shadow is
    // dropped entirely when disabled.
    Box(
        modifier = modifier
            .height(height)
            .then(
                if (enabled) Modifier.shadow(
                    elevation = 8.dp,
                    shape = shape,
                    clip = false,
                    ambientColor = shadowColor.copy(alpha = 0.45f),
                    spotColor = shadowColor.copy(alpha = 0.45f)
                ) else Modifier
            )
            .clip(shape)
            .background(brush)
            .border(
                1.dp,
                Brush.linearGradient(
                    listOf(
                        Color.White.copy(alpha = 0.4f),
                        Color.White.copy(alpha = 0.08f)
                    )
                ),
                shape
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 0.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The icon and the label share one colour, which is dimmed to 60% alpha when disabled.
            // The shadow, fill and colour all depend on enabled, while the clickable stops
            // accepting clicks.
            val activeColor = if (enabled) contentColor else contentColor.copy(alpha = 0.6f)
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = activeColor
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                text = text,
                color = activeColor,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Botón contornado para acciones secundarias, con icono opcional a la izquierda.
 * Con [loading] muestra un indicador en lugar del contenido y no acepta otro clic.
 */
@Composable
fun GlassOutlinedButton(
    text: String,
    loading: Boolean,
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier,
    shape: Shape,
    height: Dp,
    icon: ImageVector?
) {
    // All parameters are required here, so every caller must pass the loading, enabled, shape,
    // height and icon values.
    val p = glassPalette()
    // The content colour comes from the button, so a disabled button dims its icon and text.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = modifier.height(height),
        shape = shape,
        border = BorderStroke(1.dp, p.accentBlue.copy(alpha = if (enabled) 0.5f else 0.2f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = p.accentBlue)
    ) {
        // While loading, a spinner replaces the icon and the text, and the button is disabled
        // through enabled && !loading. The spinner has its own colour, so it stays full-strength
        // accentBlue even though the button is disabled. The border alpha depends only on enabled,
        // so a loading button keeps its 0.5-alpha outline.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = p.accentBlue, strokeWidth = 2.dp)
        } else {
            if (icon != null) {
                Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(text = text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Diálogo con estética cristal.
 * Soporta un icono superior en círculo coloreado, un título opcional y un content raw para el cuerpo.
 * [usePlatformDefaultWidth] = false deja que el diálogo ocupe todo el ancho con un margen lateral de 16dp.
 */
@Composable
fun GlassDialog(
    onDismiss: () -> Unit,
    icon: ImageVector? = null,
    iconTint: Color = MaterialTheme.colorScheme.primary,
    title: String? = null,
    usePlatformDefaultWidth: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // The palette is read here only for the title colour. The dialog card takes its glass colours
    // from GlassSurface.
    val p = glassPalette()
    // The flag is passed straight to the platform dialog. When it is false the window is no longer
    // held to the default dialog width, and the 16dp padding below restores a side margin.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = usePlatformDefaultWidth
        )
    ) {
        // The card uses the elevated glass pair, 18dp of shadow and 22dp of inner padding. The
        // horizontal padding is on the surface's own modifier, so it sits outside the shadow and
        // the border, and it is 0dp when the platform already limits the width.
        GlassSurface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = if (usePlatformDefaultWidth) 0.dp else 16.dp),
            shape = RoundedCornerShape(26.dp),
            elevation = 18.dp,
            elevated = true,
            contentPadding = PaddingValues(22.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon circle and its 12dp spacer are added together, so a dialog with no icon
                // starts straight at the title with no gap above.
                if (icon != null) {
                    Box(
                        modifier = Modifier
                            .size(58.dp)
                            .clip(CircleShape)
                            .background(Brush.radialGradient(listOf(iconTint.copy(alpha = 0.24f), iconTint.copy(alpha = 0.06f)))),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(icon, contentDescription = null, modifier = Modifier.size(30.dp), tint = iconTint)
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                }

                // A blank title is skipped together with its 8dp spacer, in the same way as
                // GlassTopBar handles a blank subtitle.
                if (!title.isNullOrBlank()) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.ExtraBold,
                        color = p.textPrimary,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // The body goes into its own centred Column, so the ColumnScope that content
                // receives belongs to this inner column and not to the outer one that holds the
                // icon and title.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    content()
                }
            }
        }
    }
}

/**
 * Diálogo de progreso que no se cierra con atrás ni tocando fuera.
 * Si [progress] es null muestra un indicador indeterminado.
 */
@Composable
fun GlassProgressDialog(
    title: String,
    message: String,
    progress: Float? = null
) {
    val p = glassPalette()
    // The empty dismiss lambda and both flags set to false mean the user cannot close this dialog.
    // It disappears only when the caller stops composing it.
    Dialog(
        onDismissRequest = { },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        GlassSurface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(26.dp),
            elevated = true,
            elevation = 18.dp,
            contentPadding = PaddingValues(24.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Indicador circular de progreso
                Box(
                    modifier = Modifier.size(86.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // A non-null progress draws a determinate ring with rounded stroke ends, and
                    // null draws the spinning indeterminate form. Both are the same 70dp size
                    // inside an 86dp box, so switching between them does not move the text below.
                    if (progress != null) {
                        CircularProgressIndicator(
                            progress = { progress },
                            strokeWidth = 4.dp,
                            color = MaterialTheme.colorScheme.primary,
                            trackColor = p.dividerColor,
                            modifier = Modifier.size(70.dp),
                            strokeCap = androidx.compose.ui.graphics.StrokeCap.Round
                        )
                    } else {
                        CircularProgressIndicator(
                            modifier = Modifier.size(70.dp),
                            color = MaterialTheme.colorScheme.primary,
                            trackColor = p.dividerColor,
                            strokeWidth = 4.dp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(18.dp))

                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.ExtraBold,
                    color = p.textPrimary,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )

                // A blank message is skipped together with its 6dp spacer, so the title stays the
                // last element above any progress bar.
                if (message.isNotBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = message,
                        style = MaterialTheme.typography.bodySmall,
                        color = p.textSecondary,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )
                }

                // The linear bar shows the same value as the ring and is drawn only in determinate
                // mode. Its track uses the divider colour at 0.65 times its alpha, so it is
                // fainter than the ring's track.
                if (progress != null) {
                    Spacer(modifier = Modifier.height(16.dp))
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier
                            .width(220.dp)
                            .height(6.dp)
                            .clip(RoundedCornerShape(10.dp)),
                        color = MaterialTheme.colorScheme.primary,
                        trackColor = p.dividerColor.copy(alpha = 0.65f),
                        strokeCap = androidx.compose.ui.graphics.StrokeCap.Round
                    )
                }
            }
        }
    }
}

/** Divider cristal con color auto-adaptable. */
@Composable
fun GlassDivider(modifier: Modifier = Modifier) {
    // The colour comes from the palette, so the divider follows light and dark mode without a
    // parameter. The caller's modifier controls its width and padding.
    val p = glassPalette()
    HorizontalDivider(
        modifier = modifier,
        thickness = 1.dp,
        color = p.dividerColor
    )
}
