/*
 * Supplies MonetizationViewModel instances that always use the local demo offer store kept under
 * the given privateFiles directory.
 */
package com.example.hitv

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.hitv.data.discovery.AtomicTextStorage
import com.example.hitv.data.monetization.LocalDemoOffers
import com.example.hitv.ui.monetization.MonetizationViewModel
import java.io.File

/**
 * Factory pro MonetizationViewModel s lokalnim demo ulozistem.
 */
private class MoneyViewModelFactory(
    private val privateFiles: File,
) : ViewModelProvider.Factory {
    /**
     * The modelClass argument is not checked, so any request yields a MonetizationViewModel.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This relative path differs from the fallback file that the locker factory uses.
        val stateFile = File(privateFiles, "monetization/demo-session-v1.json")
        @Suppress("UNCHECKED_CAST")
        return MonetizationViewModel(
            LocalDemoOffers(
                "https://api.offers.example",
                AtomicTextStorage(stateFile, 65536L),
            ),
        ) as T
    }
}
