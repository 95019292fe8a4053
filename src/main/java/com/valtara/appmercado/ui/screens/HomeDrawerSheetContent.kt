/*
 * Renders the contents of the home screen's navigation drawer as a scrolling column of
 * glass-styled cards: a profile header, then three titled groups of menu items. The class takes
 * everything it needs through its constructor (theme palette, signed-in account, drawer state,
 * coroutine scope and one callback per destination) and reads it while composing. Every menu item
 * closes the drawer by launching a coroutine on the given scope and, except for the home entry,
 * then calls its own callback or flips the shared about-dialog flag.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.data.cloud.GoogleUserData
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassSurface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds fixed inputs for one composition of the drawer, so a change in the signed-in account or
 * palette is only seen once a new instance is built with the new values.
 */
internal class HomeDrawerSheetContent(
    private val drawerShape: RoundedCornerShape,
    private val palette: GlassPalette,
    private val googleUserData: GoogleUserData?,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val onOpenReports: () -> Unit,
    private val onOpenCategories: () -> Unit,
    private val onOpenNfGoianaSync: () -> Unit,
    private val onOpenSefazKeyLookup: () -> Unit,
    private val onOpenBackup: () -> Unit,
    private val showAboutDialog: MutableState<Boolean>
) {
    /**
     * Declared as an operator extension on ColumnScope, so it can only be called where a
     * ColumnScope receiver is in scope, such as inside a Column's content lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Clip comes before background so the gradient is cut to the rounded drawer shape, and the
        // border is then stroked along that same shape with the palette's specular colours.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .clip(drawerShape)
                .background(
                    Brush.verticalGradient(
                        colors = if (palette.isDark) {
                            // Both gradient stops use partial alpha (0.96 here, 0.95 and 0.93 in
                            // the light branch), so whatever sits behind the drawer shows faintly
                            // through.
                            listOf(
                                Color(0xFF141E36).copy(alpha = 0.96f),
                                Color(0xFF0B1120).copy(alpha = 0.96f)
                            )
                        } else {
                            listOf(
                                Color.White.copy(alpha = 0.95f),
                                Color(0xFFEAF1FB).copy(alpha = 0.93f)
                            )
                        }
                    )
                )
                .border(
                    1.dp,
                    Brush.linearGradient(listOf(palette.specularStart, palette.specularEnd)),
                    drawerShape
                )
        ) {
            // The inset paddings are applied before verticalScroll, so content never scrolls under
            // the status or navigation bars. The 16.dp padding comes after it, so that padding
            // scrolls along with the items.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The first card wraps the branding and profile block. drawerSurfaceContent
                // receives the nullable account, so it has to render something when nobody is
                // signed in.
                GlassSurface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    true,
                    highlightColor = MaterialTheme.colorScheme.primary,
                    elevation = 10.dp,
                    contentPadding = PaddingValues(16.dp)
                ) {
                    // 1. CABEÇALHO: BRANDING & PERFIL DE USUÁRIO
                    drawerSurfaceContent(
                        googleUserData = googleUserData,
                        palette = palette
                    )
            }

                // Spacers stack on top of the column's 10.dp spacedBy gap. This 2.dp spacer gives
                // 10 + 2 + 10 = 22.dp between the header card and the first section title, and the
                // 4.dp ones below give 24.dp between sections.
                Spacer(modifier = Modifier.height(2.dp))

                // 2. NAVEGAÇÃO PRINCIPAL
                DrawerSectionHeader("NAVEGAÇÃO PRINCIPAL", palette)

            // The home entry is always marked active and only closes the drawer, because the
            // drawer is opened over the home screen itself.
            GlassDrawerMenuItem(
                    icon = Icons.Default.Home,
                    iconTint = palette.accentBlue,
                    title = "Início & Resumo",
                    isActive = true,
                    palette = palette,
                    onClick = { scope.launch { drawerState.close() } }
                )

                // launch returns at once, so onOpenReports runs in the same click while the drawer
                // is still animating closed. close() is a suspend function, which is why it needs
                // the scope.
                GlassDrawerMenuItem(
                    icon = Icons.Default.BarChart,
                    iconTint = palette.accentBlue,
                    title = "Relatórios & Gráficos",
                    isActive = false,
                    palette = palette,
                    onClick = {
                        scope.launch { drawerState.close() }
                        onOpenReports()
                    }
                )

                GlassDrawerMenuItem(
                    icon = Icons.Default.Category,
                    iconTint = palette.accentAmber,
                    title = "Categorias de Produtos",
                    isActive = false,
                    palette = palette,
                    onClick = {
                        scope.launch { drawerState.close() }
                        onOpenCategories()
                    }
                )

            Spacer(modifier = Modifier.height(4.dp))

                // 3. TOOLBOX FISCAL & AUTOMAÇÃO SEFAZ
                DrawerSectionHeader("SEFAZ & NOTAS FISCAIS", palette)

                GlassDrawerMenuItem(
                    icon = Icons.Default.CloudDownload,
                    iconTint = palette.accentGreen,
                    title = "Nota Fiscal Goiana (GO)",
                    isActive = false,
                    palette = palette,
                    onClick = {
                        scope.launch { drawerState.close() }
                        onOpenNfGoianaSync()
                    }
            )

            // The tint is a fixed colour rather than a palette value, so this icon looks the same
            // in dark and light themes.
            GlassDrawerMenuItem(
                    icon = Icons.Default.VpnKey,
                    iconTint = Color(0xFF0EA5E9),
                    title = "Consultar Chave SEFAZ",
                    isActive = false,
                    palette = palette,
                    onClick = {
                        scope.launch { drawerState.close() }
                        onOpenSefazKeyLookup()
                    }
                )

                Spacer(modifier = Modifier.height(4.dp))

                // 4. GESTÃO DE DADOS & ARQUIVAMENTO NA NUVEM
                DrawerSectionHeader("NUVEM & SISTEMA", palette)

                // googleUserData is a constructor value, so the check mark reflects the account
                // state at the moment this instance was created.
                GlassDrawerMenuItem(
                    icon = Icons.Default.CloudSync,
                    iconTint = MaterialTheme.colorScheme.primary,
                    title = "Backup & Nuvem",
                    isActive = false,
                    palette = palette,
                    // Shown only while a Google account is signed in
                    trailingContent = if (googleUserData != null) {
                        {
                            Icon(
                                imageVector = Icons.Default.CheckCircle,
                                contentDescription = null,
                                tint = palette.accentGreen,
                                modifier = Modifier.size(16.dp)
                            )
                        }
                    } else null,
                    onClick = {
                        scope.launch { drawerState.close() }
                        onOpenBackup()
                    }
                )

                // The dialog is driven through shared MutableState rather than a callback. This
                // class only ever sets the flag to true, and setting it recomposes whichever
                // composable reads it.
                GlassDrawerMenuItem(
                    icon = Icons.Default.Info,
                    iconTint = palette.textSecondary,
                    title = "Sobre o SomaAi (v4.9)",
                    isActive = false,
                    palette = palette,
                    onClick = {
                        scope.launch { drawerState.close() }
                        showAboutDialog.value = true
                    }
                )

                // Extra bottom space after the last item, added on top of the column's own 16.dp
                // padding.
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}
