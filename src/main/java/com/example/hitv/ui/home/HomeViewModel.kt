/*
 * Holds the home catalog's load state as a StateFlow, filled by collecting the repository's home
 * flow for one locale; load replaces any running collection and retry repeats the last locale.
 */
package com.example.hitv.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hitv.data.catalog.CatalogLoad
import com.example.hitv.data.catalog.CatalogRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(
    private val repository: CatalogRepository,
) : ViewModel() {
    private val mutableState = MutableStateFlow<CatalogLoad>(CatalogLoad.Loading)
    val state: StateFlow<CatalogLoad> = mutableState.asStateFlow()

    private var locale: String? = null
    private var request: Job? = null

    fun load(
        requestedLocale: String,
        force: Boolean = false,
    ) {
        // A repeat call for the current locale does nothing unless force is set.
        if (!force && locale == requestedLocale) return
        locale = requestedLocale
        // Cancelling first stops an older locale's collector from overwriting state after the new
        // request starts.
        request?.cancel()
        mutableState.value = CatalogLoad.Loading
        request = viewModelScope.launch {
            repository.home(requestedLocale).collect {
                mutableState.value = it
            }
        }
    }

    fun retry() {
        // Does nothing until load has run once, because locale is still null.
        locale?.let { load(it, force = true) }
    }
}
