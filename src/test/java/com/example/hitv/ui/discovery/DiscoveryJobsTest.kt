/*
 * Drives the discovery screens end to end through MainActivity against the StandIn backend. Screen
 * finds nodes by test tag or text, and each test also reads DiscoveryViewModel state to confirm
 * what the UI shows. Every test calls launch first: it starts the backend before the activity, so
 * the first home request has a server to reach, then waits for the featured home block. The tests
 * cover home sections and refresh, browse filters, search with history, details with seasons and
 * back navigation, and the saved list.
 */
package com.example.hitv.ui.discovery

import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import com.example.hitv.Launched
import com.example.hitv.MainActivity
import com.example.hitv.Screen
import com.example.hitv.StandIn
import com.example.hitv.data.discovery.Category
import com.example.hitv.data.discovery.MetadataSource
import com.example.hitv.model.MediaType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Discovery jobs, driven from MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DiscoveryJobsTest {
    /**
     * Set only by launch; reading any of these three before launch throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity
    private lateinit var screen: Screen
    private lateinit var vm: DiscoveryViewModel

    @get:Rule val launched = Launched()

    private fun launch() {
        StandIn.start()
        activity = launched.start(MainActivity::class.java)
        screen = Screen(activity)
        // Scoped to the activity, so this is the same DiscoveryViewModel instance the screens use,
        // and its state matches what is on screen.
        vm = ViewModelProvider(activity)[DiscoveryViewModel::class.java]
        // Tests start from the moment the featured block is in the tree, after home data has
        // arrived.
        screen.waitForTag("home_featured")
    }

    /**
     * False both for a node that is absent and for one not yet composed, so negative checks need a
     * prior wait for something that is shown.
     */
    private fun shown(tag: String) = screen.tagged(tag) != null

    /** Brings an item of the loaded details into the tree. */
    private fun scrollDetails(index: Int) {
        // The scroll target must already exist, so details data has to be loaded before the index
        // is used.
        screen.waitFor("loaded details") { vm.state.value.details.data != null }
        // Calls the list's own semantics scroll action, because items outside the viewport are not
        // composed and cannot be found by tag; the !! fails the test if the node has no such
        // action.
        screen.waitForTag("detail_screen").config[SemanticsActions.ScrollToIndex].action!!(index)
        // Lets the recomposition after the scroll finish before the caller looks for the item.
        screen.settle()
    }

    @Test
    fun homeShowsFeaturedSectionsAndSourceThenSeeAllAndRefresh() {
        launch()
        screen.waitForText("The Lantern Keeper")
        // The stand-in answers every call with meta.source "saved_catalog".
        screen.waitForTag("metadata_source_${MetadataSource.SAVED_CATALOG}")
        screen.waitForText("Saved copy")
        screen.waitForTag("section_movie_trending")
        // The featured title is not repeated in the sections.
        screen.waitForTag("poster_MOVIE:1002")
        // Movie 1001 is the featured title, so its poster must be absent from the sections while
        // 1002 is present.
        assertTrue(!shown("poster_MOVIE:1001"))

        screen.clickTag("see_all_movie_trending")
        screen.waitForTag("browse_screen")
        screen.waitForTag("poster_MOVIE:1001")
        screen.waitForTag("poster_MOVIE:1002")
        assertTrue(!shown("poster_MOVIE:1003"))
        // "See all" carries the section's media type and category into the browse state.
        assertEquals(MediaType.MOVIE to Category.TRENDING, vm.state.value.run { browseType to category })

        screen.clickTag("nav_home")
        // The reference is captured before the refresh so the wait below can require a new state
        // object (!==) rather than an equal one.
        val before = vm.state.value.home
        screen.clickTag("home_refresh")
        // Identity plus loading finished plus data present means a full reload completed, not just
        // a loading flag flipped.
        screen.waitFor("a reloaded home") { vm.state.value.home.let { it !== before && !it.loading && it.data != null } }
        screen.waitForTag("home_featured")
    }

    @Test
    fun browseFiltersByTypeCategoryAndGenreThenResets() {
        launch()
        screen.clickTag("nav_browse")
        screen.waitForTag("browse_screen")
        screen.waitForTag("poster_MOVIE:1003")
        screen.clickTag("browse_type_TV")
        screen.waitForTag("poster_TV:2001")
        assertTrue(!shown("poster_MOVIE:1003"))
        screen.clickTag("category_top_rated")
        // Top rated brings in 2004, which popular TV does not show (see the reset check below).
        screen.waitForTag("poster_TV:2004")
        // Genres come from /genres for TV: 80 is Crime, which 2004 has and 2001 has not.
        screen.clickTag("genre_80")
        screen.waitFor("only the crime title") { shown("poster_TV:2004") && !shown("poster_TV:2001") }
        screen.clickTag("browse_reset")
        // Reset must bring back the popular default: 2001 shown again and 2004 gone.
        screen.waitFor("popular TV again") { shown("poster_TV:2001") && !shown("poster_TV:2004") }
        assertEquals(Category.POPULAR, vm.state.value.category)
        assertNull(vm.state.value.genre)
        // The reset button only appears while a filter differs from the defaults.
        assertTrue(!shown("browse_reset"))
    }

    @Test
    fun searchFindsTitlesFiltersByTypeAndKeepsClearableHistory() {
        launch()
        screen.clickTag("nav_search")
        screen.type("search_field", "lantern")
        screen.settle(400)
        // "lantern" matches a movie (1001) and a TV title (2003), so the unfiltered results span
        // both types.
        screen.waitFor("both lantern titles") { shown("poster_MOVIE:1001") && shown("poster_TV:2003") }
        screen.clickText("TV")
        screen.waitFor("the TV title alone") { shown("poster_TV:2003") && !shown("poster_MOVIE:1001") }
        // Clearing the query shows the search history, where the earlier query appears as a row.
        screen.clickTag("search_clear")
        screen.waitForText("lantern")
        screen.clickTag("search_clear_history")
        screen.waitFor("history cleared") { screen.withText("lantern") == null && !shown("search_clear_history") }
        // The history is emptied in the view-model's library, not only hidden on screen.
        assertEquals(emptyList<String>(), vm.state.value.library.history)
    }

    @Test
    fun detailsShowCastAndTrailerThenSeasonEpisodesAndBackClosesSeasonThenTitle() {
        launch()
        screen.clickTag("home_tv")
        screen.clickTag("poster_TV:2001")
        // Both the title node and the TV 2001 name are required, so the check passes only once
        // that title's details have loaded.
        screen.waitFor("the title") { screen.tagged("detail_title") != null && screen.withText("Northbound Line") != null }
        // Index 6 brings the cast and trailer part of the details list into view.
        scrollDetails(6)
        screen.waitForText("Nora Vance") // the cast
        screen.waitForTag("trailer_0")
        screen.clickTag("season_2")
        screen.waitForTag("episodes_screen")
        // A text starting "2. " plus the episodes state for number 2 rule out a leftover list from
        // another season.
        screen.waitFor("season 2's episodes") { screen.texts().any { it.startsWith("2. ") } && vm.state.value.episodes.data?.number == 2 }
        // The system back and the screens' own back buttons close the same layers.
        activity.onBackPressedDispatcher.onBackPressed()
        screen.waitFor("the title again") { shown("detail_screen") && !shown("episodes_screen") }
        screen.clickTag("detail_back")
        // home_tv opened the TV browse list, so closing the details returns there.
        screen.waitFor("browse again") { shown("browse_screen") && !shown("detail_screen") }
        activity.onBackPressedDispatcher.onBackPressed()
        // From browse, system back goes to the discovery home.
        screen.waitForTag("discover_home")
    }

    @Test
    fun myListAddsFromDetailsShowsAndRemoves() {
        launch()
        // Opens the featured movie 1001's details, which the my-list step below selects again.
        screen.clickTag("home_details")
        screen.clickTag("save_button")
        // The button text flips once the title is saved.
        screen.waitForText("Remove from my list")
        screen.clickTag("detail_back")
        screen.clickTag("nav_my_list")
        screen.waitForTag("my_list_screen")
        screen.clickTag("poster_MOVIE:1001")
        screen.clickTag("save_button")
        screen.waitForText("Add to my list")
        screen.clickTag("detail_back")
        // Removing the only saved title leaves the empty-list message and no poster.
        screen.waitFor("an empty list") { screen.withText("Your list is empty.") != null && !shown("poster_MOVIE:1001") }
    }
}
