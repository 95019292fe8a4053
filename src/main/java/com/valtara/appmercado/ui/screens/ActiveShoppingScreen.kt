/*
 * Renders an in-progress shopping session: a totals panel, an entry form, the cart list and, on
 * request, a price-tag scanner that replaces the whole screen. ActiveShoppingScreen reads items,
 * sessions and the current session id from ShoppingViewModel flows. On each recomposition it
 * derives the gross total, the discount, the net total and the unit count. The form's state is
 * declared at the top of the screen and passed by reference to AddItemAction and
 * ActiveShoppingItemsBuilder, so the add button and each card's edit action work on the same
 * fields. ModernShoppingItemCard draws one cart entry and reports check, quantity, edit and delete
 * through callbacks; its own state is only the delete-confirmation flag and its animations.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtara.appmercado.R
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.ui.components.AmbientGlassBackground
import com.valtara.appmercado.ui.components.EstablishmentInputDialog
import com.valtara.appmercado.ui.components.GlassDialog
import com.valtara.appmercado.ui.components.GlassGradientButton
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassSurface
import com.valtara.appmercado.ui.components.glassPalette
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

import java.text.NumberFormat
import java.util.Locale

/**
 * Hosts the whole active-shopping flow. onBack and onShare are wired only to the top bar buttons,
 * while finishing, renaming and adding items go through viewModel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActiveShoppingScreen(viewModel: ShoppingViewModel, onBack: () -> Unit, onShare: () -> Unit) {
    val items by viewModel.activeShoppingItems.collectAsState()
    val sessions by viewModel.allSessions.collectAsState()
    val currentSessionId by viewModel.currentSessionId.collectAsState()
    // currentSession is null when no id is set or when the id matches no session in allSessions.
    // In that case the discount falls back to 0.0 and the establishment subtitle is hidden.
    val currentSession = sessions.find { it.id == currentSessionId }
    val discountAmount = currentSession?.discountAmount ?: 0.0
    // The gross total is recomputed as quantity times unitPrice for each item rather than read
    // from totalPrice. Example: 2 × 3.50 plus 1 × 10.00 gives 17.00.
    val grossTotal = items.sumOf { it.quantity * it.unitPrice }
    // The net total is floored at zero. With a gross of 17.00 and a discount of 20.00 it shows
    // 0,00, while the discount line still shows the full 20,00.
    val total = (grossTotal - discountAmount).coerceAtLeast(0.0)
    // totalItems counts units, not entries: the two entries above give 3 here but "CARRINHO (2)"
    // in the list header.
    val totalItems = items.sumOf { it.quantity }
    // initial = emptyList() lets the form render before the suggestion flows have emitted
    // anything.
    val productSuggestions by viewModel.productSuggestions.collectAsState(initial = emptyList())
    val establishmentSuggestions by viewModel.establishmentSuggestions.collectAsState(initial = emptyList())
    // The form's states are handed to AddItemAction and ActiveShoppingItemsBuilder, which save an
    // entry and load an item to edit.
    val productName = remember { mutableStateOf("") }
    // These local delegates read and write the same MutableState objects that are passed by
    // reference below, so values loaded into them by the list builder show up in the input card.
    var tempName by productName
    val quantity = remember { mutableIntStateOf(1) }
    var tempQty by quantity
    // The price is kept as a TextFieldValue so the cursor position travels with the text.
    // TextRange(4) puts the cursor after the last of the four characters of "0,00".
    val price = remember {
        mutableStateOf(
            TextFieldValue(
                "0,00",
                TextRange(4)
            )
        )
    }
    var tempPrice by price
    // Set by a card's edit button; while it is set, the form saves into that item.
    val itemToEdit = remember { mutableStateOf<ShoppingItem?>(null) }
    // All form state above sits outside the isScanning branch, so typed values survive a trip to
    // the scanner and back.
    var isScanning by remember { mutableStateOf(false) }
    var showEditEstablishmentDialog by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current
    // remember keeps a single pt-BR currency formatter for the life of this composition. Every
    // amount on the screen and in the cards is formatted with it.
    val formatter = remember { NumberFormat.getCurrencyInstance(Locale("pt", "BR")) }
    val palette = glassPalette()
    // cart is a State whose value is replaced on every recomposition with the items sorted by id,
    // highest first. The list builder therefore reads the current order through one stable State
    // object.
    val cart = rememberUpdatedState(items.sortedByDescending { it.id })

    // While scanning, nothing else on the screen is composed, including the top bar and the rename
    // dialog.
    if (isScanning) {
        // Scanned entries go straight to viewModel.addItem, bypassing the form and any item being
        // edited. The flag then flips back to restore the screen.
        PriceTagScannerView(
            onBack = { isScanning = false },
            onItemDetected = { name, qty, price ->
                viewModel.addItem(name, qty, price)
                isScanning = false
            }
        )
    } else {
        // The dialog closes before the rename is sent, and the rename is skipped when no session
        // id is set.
        if (showEditEstablishmentDialog) {
            EstablishmentInputDialog(
                title = "Editar Estabelecimento",
                initialName = currentSession?.establishmentName ?: "",
                confirmButtonText = "Salvar",
                suggestions = establishmentSuggestions,
                onDismiss = { showEditEstablishmentDialog = false },
                onConfirm = { newName ->
                    showEditEstablishmentDialog = false
                    currentSessionId?.let { viewModel.updateEstablishmentName(it, newName) }
                }
            )
        }

        AmbientGlassBackground {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text("Compras", fontWeight = FontWeight.Bold)
                            // The subtitle appears only for a non-empty establishment name. On
                            // this screen, tapping it is the only way to open the rename dialog,
                            // so a session without a name offers no way to set one here.
                            if (currentSession?.establishmentName?.isNotEmpty() == true) {
                                Text(
                                    "em ${currentSession.establishmentName}",
                                    fontSize = 12.sp,
                                    color = palette.textSecondary,
                                    modifier = Modifier.clickable { showEditEstablishmentDialog = true }
                                )
                            }
                        }
                    },
                    navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") } },
                    actions = {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                                            // Share and finish are both disabled while the cart is
                                            // empty. Finish calls viewModel.finishShopping
                                            // directly, with no confirmation step on this screen.
                                            Button(onClick = onShare, enabled = items.isNotEmpty(), colors = ButtonDefaults.buttonColors(containerColor = palette.accentBlue), shape = RoundedCornerShape(8.dp), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp), modifier = Modifier.height(32.dp), elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp)) { Text("Compartilhar", fontSize = 10.sp, color = Color.White) }
                                            Spacer(modifier = Modifier.width(4.dp))
                                            Button(onClick = { viewModel.finishShopping() }, enabled = items.isNotEmpty(), colors = ButtonDefaults.buttonColors(containerColor = palette.accentGreen, disabledContainerColor = palette.textSecondary), shape = RoundedCornerShape(8.dp), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp), modifier = Modifier.height(32.dp), elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp)) { Text("Finalizar", fontSize = 10.sp, color = Color.White) }
                                            Spacer(modifier = Modifier.width(8.dp))
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent, titleContentColor = palette.textPrimary, navigationIconContentColor = palette.textPrimary, actionIconContentColor = palette.textPrimary)
                )
            },
            containerColor = Color.Transparent
        ) { pad ->
            Column(modifier = Modifier.padding(pad).fillMaxSize().background(Color.Transparent)) {

                // Highlighted summary panel holding the totals and the capture button.
                GlassSurface(
                    modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    highlighted = true
                ) {
                    Row(modifier = Modifier.padding(vertical = 10.dp, horizontal = 12.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                        // The discount is printed with a literal minus sign before the formatted
                        // amount, so a zero discount still shows the sign.
                        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) { Text("Bruto: ${formatter.format(grossTotal)}", fontSize = 11.sp, color = palette.textSecondary); Text("Desconto: -${formatter.format(discountAmount)}", fontSize = 11.sp, color = palette.accentCoral); Text("Total: ${formatter.format(total)}", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = palette.accentBlue); Text("$totalItems itens", fontSize = 11.sp, color = palette.textSecondary) }
                        // Switches the whole screen to the scanner view by setting isScanning.
                        Button(onClick = { isScanning = true }, colors = ButtonDefaults.buttonColors(containerColor = palette.accentBlue), shape = RoundedCornerShape(10.dp), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp), modifier = Modifier.height(36.dp)) { Text("CAPTURAR", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                    }
                }

                Column(modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                        Column(modifier = Modifier.weight(1f)) {
                            // Each callback writes its matching state. Choosing a suggestion fills
                            // the name and clears focus, so the name field stops being edited.
                            DynamicProductInputCard(tempName = tempName, onNameChange = { tempName = it }, price = tempPrice, onPriceChange = { tempPrice = it }, quantity = tempQty, onQuantityChange = { tempQty = it }, suggestions = productSuggestions, onSuggestionClick = { tempName = it; focusManager.clearFocus() }, palette = palette)
                            Spacer(modifier = Modifier.height(8.dp))
                            // AddItemAction adds the entry, or saves it into the item being
                            // edited, then clears the inputs back to "0,00" and quantity 1.
                            GlassGradientButton(
                                text = if (itemToEdit.value != null) "Salvar Alterações" else "ADICIONAR",
                                onClick = AddItemAction(Locale("pt", "BR"), viewModel, focusManager, quantity, price, productName, itemToEdit),
                                modifier = Modifier.fillMaxWidth(),
                                colors = listOf(palette.accentBlue, palette.accentBlue.copy(alpha = 0.82f))
                            )
                        }
                    }
                }

                // The header counts entries (items.size), unlike the unit count shown in the
                // totals panel.
                Text(
                    "CARRINHO (${items.size})",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    letterSpacing = 1.sp,
                    color = palette.textSecondary
                )

                // weight(1f) gives the list all the height left below the form. The 64dp bottom
                // padding adds space after the last card.
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 64.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // ActiveShoppingItemsBuilder returns a function that is applied to this
                    // LazyListScope, so whatever it emits goes directly into this LazyColumn. It
                    // receives the same form states as the add button, which is how a card's edit
                    // action can refill the form.
                    ActiveShoppingItemsBuilder(cart, formatter, palette, viewModel, itemToEdit, productName, quantity, price)(this)
                }
            }
        }
        }
    }
}

/**
 * Draws one cart entry. It never changes item itself, so check and quantity changes appear only
 * after the caller passes in an updated item. Deleting always goes through a confirmation dialog
 * owned by this card.
 */
@Composable
fun ModernShoppingItemCard(item: ShoppingItem, formatter: NumberFormat, palette: GlassPalette, onCheckedChange: (Boolean) -> Unit, onQuantityChange: (Int) -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    // The same MutableState is used in two ways. It is passed whole to
    // ShoppingItemQuantityDecrement so that call can raise the dialog, and it is read and written
    // here through showDeleteDialog.
    val deleteDialog = remember { mutableStateOf(false) }
    var showDeleteDialog by deleteDialog
    // A checked card shrinks to 98% over 180 ms, and the check box colours fade between chipBg and
    // accentGreen over 200 ms.
    val cardScale by animateFloatAsState(
        targetValue = if (item.isChecked) 0.98f else 1f,
        animationSpec = tween(durationMillis = 180),
        label = "itemScale"
    )
    val checkBoxColor by animateColorAsState(
        targetValue = if (item.isChecked) palette.accentGreen else palette.chipBg,
        animationSpec = tween(durationMillis = 200),
        label = "itemCheckBg"
    )
    val checkBoxBorder by animateColorAsState(
        targetValue = if (item.isChecked) palette.accentGreen else palette.specularStart.copy(alpha = 0.6f),
        animationSpec = tween(durationMillis = 200),
        label = "itemCheckBorder"
    )
    // Alpha and strike-through switch instantly on check, unlike the animated scale and colours.
    val contentAlpha = if (item.isChecked) 0.62f else 1f
    val textDecoration = if (item.isChecked) TextDecoration.LineThrough else TextDecoration.None
    val emote = getProductEmoji(item.name)

    GlassSurface(
        modifier = Modifier
            .fillMaxWidth()
            .scale(cardScale)
            .alpha(contentAlpha),
        shape = RoundedCornerShape(18.dp),
        highlighted = item.isChecked,
        highlightColor = palette.accentGreen,
        elevation = if (item.isChecked) 2.dp else 4.dp,
        contentPadding = PaddingValues(10.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // A tap sends the negation of the current isChecked. The circle turns green only once
            // the caller recomposes with the updated item.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(checkBoxColor)
                    .border(1.5.dp, checkBoxBorder, CircleShape)
                    .clickable { onCheckedChange(!item.isChecked) },
                contentAlignment = Alignment.Center
            ) {
                if (item.isChecked) {
                    Icon(imageVector = Icons.Default.Check, contentDescription = "Marcado", tint = Color.White, modifier = Modifier.size(16.dp))
                }
            }

            Spacer(modifier = Modifier.width(10.dp))

            Box(
                modifier = Modifier.size(38.dp).clip(CircleShape).background(palette.chipBg),
                contentAlignment = Alignment.Center
            ) { Text(emote, fontSize = 18.sp) }

            Spacer(modifier = Modifier.width(10.dp))

            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = item.name,
                    color = palette.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textDecoration = textDecoration,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Shows the unit price; the line total on the right comes from item.totalPrice
                // instead.
                Text("${formatter.format(item.unitPrice)} cada", color = palette.textSecondary, fontSize = 10.sp)

                Spacer(modifier = Modifier.height(4.dp))

                Surface(shape = RoundedCornerShape(8.dp), color = palette.chipBg) {
                    Row(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        // From quantity 1, "-" asks to delete the item instead of sending 0.
                        Text(
                            "-",
                            modifier = Modifier.clickable { ShoppingItemQuantityDecrement(item, onQuantityChange, deleteDialog) }.padding(horizontal = 6.dp),
                            color = palette.accentCoral,
                            fontWeight = FontWeight.Bold,
                            fontSize = 14.sp
                        )

                        Text(
                            "${item.quantity}",
                            modifier = Modifier.padding(horizontal = 6.dp),
                            color = palette.textPrimary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )

                        // "+" sends quantity + 1, with no upper limit applied in this card.
                        Text(
                            "+",
                            modifier = Modifier.clickable { onQuantityChange(item.quantity + 1) }.padding(horizontal = 6.dp),
                            color = palette.accentGreen,
                            fontWeight = FontWeight.Bold,
                            fontSize = 14.sp
                        )

                        Spacer(modifier = Modifier.width(8.dp))
                        Box(modifier = Modifier.height(10.dp).width(1.dp).background(palette.chipBg))
                        Spacer(modifier = Modifier.width(8.dp))

                        // This small icon and the larger delete button both only open the
                        // confirmation; neither calls onDelete directly.
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = "Remover",
                            modifier = Modifier.size(14.dp).clickable { showDeleteDialog = true },
                            tint = palette.accentCoral
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.width(8.dp))

            Column(horizontalAlignment = Alignment.End) {
                // The right column shows the line total above the edit and delete buttons. Edit
                // only calls onEdit, and the card keeps no edit state of its own.
                Text(text = formatter.format(item.totalPrice), color = palette.accentGreen, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    IconButton(onClick = onEdit, modifier = Modifier.size(28.dp)) {
                        Icon(painter = painterResource(id = R.drawable.writing_signature_icon), contentDescription = "Editar", tint = palette.accentBlue, modifier = Modifier.size(18.dp))
                    }
                    IconButton(onClick = { showDeleteDialog = true }, modifier = Modifier.size(28.dp)) {
                        Icon(imageVector = Icons.Default.Delete, contentDescription = "Excluir", tint = palette.accentCoral, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }

    // The dialog is composed after the card, outside GlassSurface, so the card's scale and alpha
    // modifiers are not applied to it.
    if (showDeleteDialog) {
        GlassDialog(
            onDismiss = { showDeleteDialog = false },
            title = "Excluir Produto",
            iconTint = palette.accentCoral,
            icon = Icons.Default.Delete
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                // The item name is interpolated as-is inside the quotes of the prompt.
                Text("Deseja remover '${item.name}' da lista de compras?", color = palette.textSecondary, style = MaterialTheme.typography.bodyMedium)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { showDeleteDialog = false }) { Text("Cancelar", color = palette.textSecondary) }
                    Spacer(modifier = Modifier.width(8.dp))

                    // Excluir hides the dialog before calling onDelete, so the flag is already
                    // cleared when the item leaves the list.
                    GlassGradientButton(
                        text = "Excluir",
                        onClick = { showDeleteDialog = false; onDelete() },
                        colors = listOf(Color(0xFFE11D48), palette.accentCoral),
                        height = 40.dp,
                        shape = RoundedCornerShape(12.dp)
                    )
                }
            }
        }
    }
}
