/*
 * Builds the two startup view models, discovery and articles, over the same backend client, with
 * their caches and storage created lazily on first use. Discovery combines a resource cache
 * wrapped in HomeCacheMigration with a persistent user library stored in the named file under
 * filesDir. Articles use a separately configured resource cache under filesDir. Any other class
 * raises IllegalArgumentException.
 */
package com.example.hitv

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.hitv.data.articles.BackendArticleRepository
import com.example.hitv.data.catalog.AndroidHomeCache
import com.example.hitv.data.discovery.AndroidLocalBackendClient
import com.example.hitv.data.discovery.AndroidResourceCache
import com.example.hitv.data.discovery.AtomicTextStorage
import com.example.hitv.data.discovery.BackendDiscoveryRepository
import com.example.hitv.data.discovery.HomeCacheMigration
import com.example.hitv.data.discovery.PersistentUserLibrary
import com.example.hitv.ui.articles.ArticlesViewModel
import com.example.hitv.ui.discovery.DiscoveryViewModel
import java.io.File

internal class StartupViewModelFactory(
    private val backend: AndroidLocalBackendClient,
    private val activity: MainActivity,
    private val libraryFile: String
) : ViewModelProvider.Factory {
    /**
     * Matches on the exact class object, so a subclass of either view model falls through to the
     * error branch.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        DiscoveryViewModel::class.java -> DiscoveryViewModel(
            BackendDiscoveryRepository(
                backend,
                deferredCache {
                    // Discovery entries live under cacheDir/discovery, and the migration also
                    // receives the catalog home cache under filesDir.
                    HomeCacheMigration(
                        AndroidResourceCache(
                            File(activity.applicationContext.cacheDir, "discovery"),
                            "https://api.backend.example"
                        ),
                        AndroidHomeCache(
                            File(activity.applicationContext.filesDir, "catalog"),
                            "https://api.backend.example"
                        )
                    )
                }
            ),
            PersistentUserLibrary(
                deferredTextStorage { AtomicTextStorage(File(activity.applicationContext.filesDir, libraryFile)) }
            )
        ) as T

        ArticlesViewModel::class.java -> ArticlesViewModel(
            BackendArticleRepository(
                backend,
                deferredCache {
                    // Arguments are passed positionally: 8L * 1024L * 1024L is 8,388,608 and 1L *
                    // 1024L * 1024L is 1,048,576.
                    AndroidResourceCache(
                        File(activity.applicationContext.filesDir, "articles"),
                        "https://api.backend.example",
                        32,
                        8L * 1024L * 1024L,
                        1L * 1024L * 1024L
                    )
                }
            )
        ) as T

        else -> throw IllegalArgumentException("Unsupported startup ViewModel")
    }
}
