package com.valtara.appmercado.ui.theme

import androidx.compose.ui.graphics.Color

// Paleta primária e secundária
val BluePrimary = Color(0xFF1E52E8)
/**
 * Values are 0xAARRGGBB, so the leading FF keeps every color here fully opaque.
 */
val BluePrimaryContainer = Color(0xFFDCE6FF)

val GreenSecondary = Color(0xFF059669)
val GreenSecondaryContainer = Color(0xFFD1FAE5)

val BackgroundLight = Color(0xFFEEF4FC) // Um tom #EEF4FC bem limpo
val SurfaceLight = Color.White
val SurfaceVariantLight = Color(0xFFE2E8F0)

// Cores Dark Mode Customizadas para combinar
val BluePrimaryDark = Color(0xFF3B82F6)
/**
 * In dark mode each container is darker than its primary color, the reverse of the light pairs
 * above.
 */
val BluePrimaryContainerDark = Color(0xFF172B5E)

val GreenSecondaryDark = Color(0xFF34D399)
val GreenSecondaryContainerDark = Color(0xFF064E3B)

val BackgroundDark = Color(0xFF080E1C) // Fundo profundo
val SurfaceDark = Color(0xFF131D33)
val SurfaceVariantDark = Color(0xFF1E293B)

// Cores de vidro
val GlassCyan = Color(0xFF38BDF8)
val GlassEmerald = Color(0xFF10B981)
val GlassAmber = Color(0xFFFBBF24)
val GlassCoral = Color(0xFFFB7185)
val GlassViolet = Color(0xFF8B5CF6)
