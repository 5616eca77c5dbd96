/*
 * Exposes the repository's account state to the UI and forwards sign-in, registration,
 * verification, logout and retry actions to it as coroutines in viewModelScope, starting a restore
 * when the view model is created.
 */
package com.example.hitv.ui.accounts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hitv.data.accounts.AccountRepository
import com.example.hitv.data.accounts.AccountState
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Auth view model; actions are ignored while the repository is busy. */
class AccountViewModel(
    val repository: AccountRepository,
) : ViewModel() {
    val state: StateFlow<AccountState> = repository.state

    init { viewModelScope.launch { repository.restore() } }
    fun login(email: String, password: String) {
        // The busy flag is read from the current state value before launching, so an action
        // requested while busy is true is dropped, not queued.
        if (!state.value.busy) viewModelScope.launch { repository.login(email, password) }
    }
    fun register(email: String, password: String) {
        if (!state.value.busy) viewModelScope.launch { repository.register(email, password) }
    }
    fun verify(email: String, code: String) {
        if (!state.value.busy) viewModelScope.launch { repository.verify(email, code) }
    }
    fun logout() {
        if (!state.value.busy) viewModelScope.launch { repository.logout() }
    }
    fun retry() {
        if (!state.value.busy) viewModelScope.launch { repository.restore() }
    }
    /**
     * Dismiss runs directly on the caller's thread, without the busy check or a coroutine.
     */
    fun dismiss() = repository.dismiss()
}
