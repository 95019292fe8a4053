/*
 * Builds the ShoppingViewModel for the lifecycle library, handing it the shared repository and
 * Google auth manager.
 */
package com.valtara.appmercado.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.valtara.appmercado.data.cloud.GoogleAuthManager
import com.valtara.appmercado.data.repository.ShoppingRepository

class ShoppingViewModelFactory(
    private val repository: ShoppingRepository,
    private val googleAuthManager: GoogleAuthManager
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts ShoppingViewModel or any of its supertypes, so the unchecked cast below holds.
        if (modelClass.isAssignableFrom(ShoppingViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ShoppingViewModel(repository, googleAuthManager) as T
        }
        // Any other requested class is rejected.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
