package com.valtara.appmercado.ui.screens

import com.valtara.appmercado.data.local.entity.ProductSuggestion

// Key selector for candidate list items
internal val productNameSelector: (ProductSuggestion) -> String = { it.name }
