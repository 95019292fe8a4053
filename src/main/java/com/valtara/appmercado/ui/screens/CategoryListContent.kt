/*
 * Adds one lazy-list item per category, followed by a bottom spacer, so the caller can place the
 * whole category section inside a LazyColumn. For each category it sums spending, works out its
 * share of the month's total, reads whether it is expanded from the shared map and wraps
 * CategoryContent in a GlassSurface. The expand map and the MutableState holders belong to the
 * caller and are passed down unchanged, so changes made inside CategoryContent are seen by the
 * screen that owns them.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.valtara.appmercado.ui.components.GlassSurface
import com.valtara.appmercado.utils.CategoryHelper
import com.valtara.appmercado.utils.CustomCategoryItem

import java.text.NumberFormat

internal fun LazyListScope.CategoryListContent(
    displayCategories: Map<String, List<ProductGroupInCategory>>,
    totalMonthSpent: Double,
    expandedCategories: SnapshotStateMap<String, Boolean>,
    textSecondary: Color,
    textPrimary: Color,
    formatter: NumberFormat,
    categoryToEdit: MutableState<CustomCategoryItem?>,
    isCreatingNewCategory: MutableState<Boolean>,
    accentAmber: Color,
    accentBlue: Color,
    productToChangeCategory: MutableState<ProductGroupInCategory?>
) {
    // Items appear in the map's iteration order, so the caller decides how categories are sorted.
    displayCategories.forEach { (categoryName, products) ->
        val categoryColor = CategoryHelper.getCategoryColor(categoryName)
        val categoryIcon = CategoryHelper.getCategoryEmoji(categoryName)
        // A category with no product groups sums to 0.0.
        val categoryTotal = products.sumOf { it.totalSpent }
        // Gives a percentage rather than a fraction, and gives 0.0 when the month total is not
        // positive so it never divides by zero. For example, 150 spent out of 600 gives 25.0.
        val categoryPercent = if (totalMonthSpent > 0) (categoryTotal / totalMonthSpent) * 100 else 0.0

        // Categories start expanded until the user collapses them
        val isExpanded = expandedCategories[categoryName] ?: true

        // The category name is the item key, so each item's state, including the chevron
        // animation, stays with its category when the list reorders.
        item(key = categoryName) {
            // Animates the chevron between 0 and 180 degrees whenever the expand flag flips.
            val animatedRotation by animateFloatAsState(
                targetValue = if (isExpanded) 180f else 0f,
                label = "catChevron"
            )

            // The surface is highlighted in the category's colour only while the category is
            // expanded.
            GlassSurface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp), // Radio muy redondeado
                highlighted = isExpanded,
                highlightColor = categoryColor
            ) {
                // The rotation is passed as a lambda, so the animated value is read only when
                // CategoryContent calls it.
                CategoryContent(
                    categoryName = categoryName,
                    isExpanded = isExpanded,
                    expandedCategories = expandedCategories,
                    categoryColor = categoryColor,
                    categoryIcon = categoryIcon,
                    products = products,
                    textSecondary = textSecondary,
                    textPrimary = textPrimary,
                    categoryPercent = categoryPercent,
                    formatter = formatter,
                    categoryTotal = categoryTotal,
                    categoryToEdit = categoryToEdit,
                    isCreatingNewCategory = isCreatingNewCategory,
                    chevronRotationProvider = { animatedRotation },
                    accentAmber = accentAmber,
                    accentBlue = accentBlue,
                    productToChangeCategory = productToChangeCategory
                )
            }
        }
    }

    // Spacer final
    item { Spacer(modifier = Modifier.height(20.dp)) }
}
