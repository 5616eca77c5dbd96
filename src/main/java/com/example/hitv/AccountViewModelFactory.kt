/*
 * Builds an AccountViewModel around the repository passed in at construction.
 */
package com.example.hitv

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.hitv.data.accounts.AccountRepository
import com.example.hitv.ui.accounts.AccountViewModel

internal class AccountViewModelFactory(
    private val repository: AccountRepository
) : ViewModelProvider.Factory {
    /**
     * Ignores modelClass and always returns an AccountViewModel, cast unchecked to whatever T was
     * requested.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T = AccountViewModel(repository) as T
}
