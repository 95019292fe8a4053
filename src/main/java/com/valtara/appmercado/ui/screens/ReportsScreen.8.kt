package com.valtara.appmercado.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalPharmacy
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.ui.graphics.Color

// Picks an icon for a store from keywords in its name.
fun getEstablishmentIcon(name: String): androidx.compose.ui.graphics.vector.ImageVector {
    // Kotlin's uppercase() ignores the device locale, so keyword matching is case-insensitive; an
    // empty name matches nothing and gets Storefront.
    val nameUpper = name.uppercase()
    return when {
        // Branches are tried in order and the first match wins, so a name matching several groups,
        // such as "FARMA SUPER", gets the pharmacy icon.
        nameUpper.contains("DROGA") || nameUpper.contains("FARM") || nameUpper.contains("MEDIC") || nameUpper.contains("PAGUEMENOS") -> Icons.Default.LocalPharmacy
        nameUpper.contains("REST") || nameUpper.contains("CHOCOL") || nameUpper.contains("CACAU") || nameUpper.contains("LANCH") || nameUpper.contains("BURGER") || nameUpper.contains("PIZZA") -> Icons.Default.Restaurant
        nameUpper.contains("MERCAD") || nameUpper.contains("SUPER") || nameUpper.contains("HIPER") || nameUpper.contains("ATACAD") || nameUpper.contains("ASSAI") || nameUpper.contains("CARREFOUR") -> Icons.Default.ShoppingCart
        else -> Icons.Default.Storefront
    }
}

// Returns a (background, foreground) colour pair for a store, using the same keywords as the icon.
fun getEstablishmentColors(name: String): Pair<Color, Color> {
    val nameUpper = name.uppercase()
    // Keywords and branch order must match getEstablishmentIcon, otherwise a store's colours and
    // icon can come from different groups.
    return when {
        // Pharmacies: light red / red
        nameUpper.contains("DROGA") || nameUpper.contains("FARM") || nameUpper.contains("MEDIC") || nameUpper.contains("PAGUEMENOS") -> 
            Pair(Color(0xFFFEE2E2), Color(0xFFDC2626))
        
        // Restaurants and chocolate shops: light amber / amber
        nameUpper.contains("REST") || nameUpper.contains("CHOCOL") || nameUpper.contains("CACAU") || nameUpper.contains("LANCH") || nameUpper.contains("BURGER") || nameUpper.contains("PIZZA") -> 
            Pair(Color(0xFFFEF3C7), Color(0xFFD97706))
        
        // Supermarkets and hypermarkets: light green / green
        nameUpper.contains("MERCAD") || nameUpper.contains("SUPER") || nameUpper.contains("HIPER") || nameUpper.contains("ATACAD") || nameUpper.contains("ASSAI") || nameUpper.contains("CARREFOUR") -> 
            Pair(Color(0xFFD1FAE5), Color(0xFF059669))
            
        // Other stores: light indigo / sky blue
        else -> 
            Pair(Color(0xFFE0E7FF), Color(0xFF38BDF8))
    }
}
