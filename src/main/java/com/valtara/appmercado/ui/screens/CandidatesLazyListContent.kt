/*
 * Builds the rows of candidate product names that can be linked to one canonical name,
 * currentCanonical. CandidatesLazyListContent is a function object used as the LazyColumn content.
 * For each of up to 25 suggestions it works out three things: whether the name shares a word with
 * targetWords, whether an alias already ties it to currentCanonical, and whether an alias ties it
 * to another canonical name. From these it picks a background colour and hands the row to
 * CandidateCard, which shows the name, a hint line and the link or unlink action. The alias list
 * is read through State inside each item, so the rows recompose when the aliases change.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtara.appmercado.data.local.entity.ProductAlias
import com.valtara.appmercado.data.local.entity.ProductSuggestion
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

import java.text.NumberFormat

/**
 * Conteúdo do LazyColumn com as sugestões candidatas.
 */
internal class CandidatesLazyListContent(
    private val candidateSuggestions: List<ProductSuggestion>,
    private val textSecondary: Color,
    private val targetWords: Set<String>,
    private val accentGreen: Color,
    private val accentBlue: Color,
    private val cardDarkVariant: Color,
    private val allProductAliases: State<List<ProductAlias>>,
    private val currentCanonical: String,
    private val accentCoral: Color,
    private val formatter: NumberFormat,
    private val textPrimary: Color,
    private val viewModel: ShoppingViewModel
) : (LazyListScope) -> Unit {
    /**
     * Adds either a single placeholder item or one item per candidate to the given scope.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        if (candidateSuggestions.isEmpty()) {
            // With no candidates the list still shows the placeholder text, so it is never blank.
            lazyListScope.item { NoMoreProductsText(textSecondary) }
        } else {
            // Only the first 25 suggestions are shown, in the order given, and a shorter list is
            // shown whole.
            val subList = candidateSuggestions.take(25)
            // Each item is keyed by productNameSelector, and LazyColumn requires these keys to be
            // unique within the list.
            lazyListScope.items(
                subList,
                key = productNameSelector
            ) { suggestion ->
                val nameLower = suggestion.name.lowercase()
                // For example, "Arroz Tio-João 5kg" is split on spaces, commas, dots, underscores,
                // slashes and hyphens into arroz, tio, joão and 5kg, and all four are kept because
                // each has at least 3 characters.
                val candWords = nameLower.split(Regex("[\\s,._/-]+")).filter { it.length >= 3 }.toSet()
                // Candidate words are lowercase and intersect compares exactly, so only lowercase
                // entries of targetWords can match.
                val isSimilar = targetWords.intersect(candWords).isNotEmpty()

                // An alias counts only when both its raw name and its canonical name match,
                // ignoring case.
                val isAssociated = allProductAliases.value.any {
                    it.rawName.equals(suggestion.name, ignoreCase = true) &&
                    it.canonicalName.equals(currentCanonical, ignoreCase = true)
                }
                // If the name is tied to several other canonical names, only the first alias found
                // is reported.
                val otherLink = allProductAliases.value.firstOrNull {
                    it.rawName.equals(suggestion.name, ignoreCase = true) &&
                    !it.canonicalName.equals(currentCanonical, ignoreCase = true)
                }

                // An associated candidate stays green even when it is also similar, and only an
                // unlinked similar one turns blue.
                val bgColor = when {
                    isAssociated -> accentGreen.copy(alpha = 0.14f)
                    isSimilar -> accentBlue.copy(alpha = 0.14f)
                    else -> cardDarkVariant
                }

                // Clipping to the same rounded shape as the Surface keeps the content and its
                // colour inside the rounded corners.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp)),
                    shape = RoundedCornerShape(10.dp),
                    color = bgColor
                ) {
                    CandidateCard(
                        isAssociated = isAssociated,
                        accentCoral = accentCoral,
                        accentBlue = accentBlue,
                        currentCanonical = currentCanonical,
                        otherLink = otherLink,
                        formatter = formatter,
                        suggestion = suggestion,
                        accentGreen = accentGreen,
                        textSecondary = textSecondary,
                        textPrimary = textPrimary,
                        isSimilar = isSimilar,
                        viewModel = viewModel
                    )
                }
            }
        }
    }
}

/**
 * A candidate's row: its name, the official name it already belongs to if that is another one, and
 * the action that links it to currentCanonical or, once linked, unlinks it.
 */
@Composable
internal fun CandidateCard(
    isAssociated: Boolean,
    accentCoral: Color,
    accentBlue: Color,
    currentCanonical: String,
    otherLink: ProductAlias?,
    formatter: NumberFormat,
    suggestion: ProductSuggestion,
    accentGreen: Color,
    textSecondary: Color,
    textPrimary: Color,
    isSimilar: Boolean,
    viewModel: ShoppingViewModel
) {
    Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(suggestion.name, color = if (isAssociated) accentGreen else textPrimary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // At most one hint line is shown, and a link to another canonical name takes priority
            // over the similarity hint.
            when {
                otherLink != null -> Text("Já em ${otherLink.canonicalName}", color = textSecondary, fontSize = 10.sp)
                isSimilar && !isAssociated -> Text("Parecido com $currentCanonical", color = textSecondary, fontSize = 10.sp)
            }
        }
        // An associated candidate offers unlink, and any other candidate offers a link to
        // currentCanonical.
        if (isAssociated) {
            Box(modifier = Modifier.clickable(onClick = RemoveAliasAction(viewModel, suggestion))) { UnlinkLabel(accentCoral) }
        } else {
            Box(modifier = Modifier.clickable(onClick = LinkAliasAction(viewModel, suggestion, currentCanonical))) { LinkLabel(accentBlue) }
        }
    }
}
