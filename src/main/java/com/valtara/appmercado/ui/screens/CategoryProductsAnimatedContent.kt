/*
 * Renders one category's products as a vertical list of glass cards. Each card shows the product
 * name, its quantity and formatted total spent, and a tappable chip with the category name.
 * Tapping a chip writes that product into the caller-owned productToChangeCategory state, which is
 * the only output. All colors and the number formatter are passed in, so the caller controls
 * theming and locale.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtara.appmercado.ui.components.GlassSurface
import java.text.NumberFormat

/**
 * Being a private extension on AnimatedVisibilityScope, it can only be called from this file,
 * inside an AnimatedVisibility content block.
 */
@Composable
private fun AnimatedVisibilityScope.CategoryProductsAnimatedContent(
    productsList: List<ProductGroupInCategory>,
    categoryName: String,
    accentAmber: Color,
    accentBlue: Color,
    textPrimary: Color,
    formatter: NumberFormat,
    textSecondary: Color,
    productToChangeCategory: MutableState<ProductGroupInCategory?>,
) {
    // The 12dp horizontal padding insets every card, and spacedBy puts 6dp between consecutive
    // children, including the trailing spacer.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Cards follow productsList order and have no keys. An empty list leaves only the trailing
        // spacer.
        productsList.forEach { product ->
            GlassSurface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                elevation = 0.dp,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
            ) {
                // SpaceBetween keeps the text block at the start and the chip at the end of each
                // card.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text column only the width left after the chip, so a
                    // long name is cut with an ellipsis instead of pushing the chip off the card.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = product.name,
                            color = textPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // For example, a quantity of 3 shows as "3 un • " followed by whatever
                        // formatter.format returns for totalSpent.
                        Text(
                            text = "${product.quantity} un • ${formatter.format(product.totalSpent)}",
                            color = textSecondary,
                            fontSize = 11.sp,
                        )
                    }
                    // Every row in this list shows the same categoryName chip, because the chip
                    // text does not come from the product.
                    // clip comes before clickable so the press ripple stays inside the rounded
                    // chip. The caller reacts to the new value of productToChangeCategory.
                    Surface(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable {
                                // Seleciona o produto para troca de categoria
                                productToChangeCategory.value = product
                            },
                        shape = RoundedCornerShape(8.dp),
                        color = if (categoryName == "Outros") {
                            // Only an exact, case-sensitive match with "Outros" gets the amber
                            // fill at alpha 0.25. Any other name falls to the blue branch.
                            accentAmber.copy(alpha = 0.25f)
                        } else {
                            // Other categories get a lighter blue fill, at alpha 0.14.
                            accentBlue.copy(alpha = 0.14f)
                        },
                        border = BorderStroke(
                            1.dp,
                            if (categoryName == "Outros") {
                                // The border alpha is higher than the fill alpha (0.45 against
                                // 0.25), so the outline shows against the tinted fill.
                                accentAmber.copy(alpha = 0.45f)
                            } else {
                                // The same holds for blue, with 0.30 against 0.14.
                                accentBlue.copy(alpha = 0.30f)
                            }
                        )
                    ) {
                        // The text repeats the same "Outros" test at full opacity. Fill, border
                        // and text must all change together to keep chips consistent.
                        Text(
                            text = categoryName,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            color = if (categoryName == "Outros") accentAmber else accentBlue,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
        // After the last card there are 6dp of spacing plus this 6dp spacer, giving 12dp before
        // the column's 4dp bottom padding.
        Spacer(modifier = Modifier.height(6.dp))
    }
}
