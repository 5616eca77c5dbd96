/*
 * Draws the news section as two screens that share one state object: a paged feed of article cards
 * and a reader for one selected article. ArticlesScreen decides which one shows from
 * state.selectedSlug, and every user action calls back into ArticlesViewModel (open, close,
 * refresh, load more, retry) rather than changing local state. Both screens are LazyColumns built
 * from the same small pieces (image, category label, byline, language-fallback notice, loading,
 * saved and failure rows). The only local UI state is the reader's flag for the where-to-watch
 * dialog.
 */
package com.example.hitv.ui.articles

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.hitv.R
import com.example.hitv.data.articles.Article
import com.example.hitv.data.articles.ArticleIssue
import com.example.hitv.ui.discovery.Artwork
import com.example.hitv.ui.monetization.LocalProviderUnlockService
import com.example.hitv.ui.monetization.ProviderUnlockDialog
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Entry point for the section: it loads content for the locale, routes system back to closing an
 * open article, and shows either the reader or the feed. Each view runs inside its own
 * saveable-state key, so the feed and each article keep their own remembered state, such as scroll
 * position, when the user switches between them.
 */
@Composable
fun ArticlesScreen(state: ArticlesState, viewModel: ArticlesViewModel, locale: String, onExit: () -> Unit) {
    // The effect runs on first composition and again each time locale changes, cancelling the
    // previous run, so switching language reloads the content.
    LaunchedEffect(locale) { viewModel.load(locale) }
    // Enabled only while an article is open, so on the feed a back press goes to outer handlers
    // and the caller's onExit is not involved.
    BackHandler(state.selectedSlug != null) { viewModel.closeArticle() }
    val holder = rememberSaveableStateHolder()
    // The key combines the view and the locale, for example "feed:en" or "some-slug:fr", so the
    // same article in another language gets fresh saved state.
    holder.SaveableStateProvider((state.selectedSlug ?: "feed") + ":" + locale) {
        if (state.selectedSlug != null) Reader(state, viewModel) else Feed(state, viewModel, onExit)
    }
}

/**
 * Renders the feed in this order: header, status rows (loading, saved copy, error, empty), one
 * card per article, then a footer that handles paging.
 */
@Composable
private fun Feed(state: ArticlesState, model: ArticlesViewModel, onExit: () -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("news_feed"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item("header") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    BackButton(onExit)
                    // Disabled while a first load or a next-page load is running, so the two kinds
                    // of fetch never overlap from this button.
                    TextButton(
                        onClick = FeedRefreshAction1(model),
                        modifier = Modifier.testTag("news_refresh"),
                        enabled = !state.loading && !state.loadingMore,
                    ) { Text(stringResource(R.string.news_refresh)) }
                }
                Text(stringResource(R.string.news_title), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.news_intro), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(stringResource(R.string.news_art_credit), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
        if (state.loading) item("loading") { Loading() }
        // Shown whenever any page comes from the stored copy rather than a fresh fetch, alongside
        // the cards themselves.
        if (state.stalePages.isNotEmpty()) item("saved") { SavedNotice() }
        state.issue?.let { item("error") { Failure(it, onRetry = FeedRefreshAction2(model)) } }
        // The empty card needs all four conditions: loading finished, no error, at least one page
        // received, and still no items. A failed or unfinished first load therefore never shows as
        // empty.
        if (!state.loading && state.issue == null && state.pages.isNotEmpty() && state.items.isEmpty()) {
            item("empty") {
                Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                    Column(Modifier.padding(24.dp).testTag("news_empty"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Icon(painterResource(R.drawable.ic_news), null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.primary)
                        Text(stringResource(R.string.news_empty_title), style = MaterialTheme.typography.titleLarge)
                        Text(stringResource(R.string.news_empty_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        TextButton(
                            onClick = FeedRefreshAction3(model),
                            modifier = Modifier.testTag("news_empty_retry"),
                        ) { Text(stringResource(R.string.news_retry)) }
                    }
                }
            }
        }
        // Cards are keyed by slug, and LazyColumn requires keys to be unique, so the items list
        // must not hold two articles with the same slug.
        val articles = state.items
        items(articles.size, FeedItemKey({ it.slug }, articles), FeedItemContentType(FeedItemDefaultContentType, articles)) {
            FeedItemContent(articles, model)(this, it)
        }
        item("footer") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (state.loadingMore) Loading()
                state.moreIssue?.let { Failure(it, "news_more_retry", FeedMoreAction1(model)) }
                // Load more is offered only when another page exists and nothing is loading or
                // failed. After a page error, the footer's retry button takes the place of this
                // button.
                if (!state.loading && !state.loadingMore && state.moreIssue == null && state.nextPage != null) {
                    OutlinedButton(
                        onClick = FeedMoreAction2(model),
                        modifier = Modifier.fillMaxWidth().testTag("news_load_more"),
                    ) { Text(stringResource(R.string.news_load_more)) }
                }
            }
        }
    }
}

/**
 * Whole-card click opens the article. The title and summary are each cut to three lines with an
 * ellipsis.
 */
@Composable
internal fun ArticleCard(article: Article, onOpen: () -> Unit) {
    Card(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().testTag("article_" + article.slug),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        EditorialImage(article)
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CategoryLabel(article.category)
            // ContentOrLtr takes the direction from the text itself and falls back to
            // left-to-right, so right-to-left titles align correctly in any UI language.
            Text(
                article.title.text,
                style = MaterialTheme.typography.titleLarge.copy(textDirection = TextDirection.ContentOrLtr),
                fontWeight = FontWeight.Bold,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Byline(article)
            article.excerpt?.let {
                Text(
                    it.text,
                    style = MaterialTheme.typography.bodyMedium.copy(textDirection = TextDirection.ContentOrLtr),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            FallbackNotice(article)
            Text(stringResource(R.string.news_read), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Shows the selected article from state.detail. The status rows show even when no article data
 * exists yet, and the body rows need article data.
 */
@Composable
private fun Reader(state: ArticlesState, model: ArticlesViewModel) {
    val article = state.detail.data
    val unlocks = LocalProviderUnlockService.current
    // Resets when a different article is opened.
    var unlockShown by remember(article?.slug) { mutableStateOf(false) }
    // The dialog needs three things: the flag, a provider service supplied through the composition
    // local, and an article subject. A missing service or subject hides both the buttons and the
    // dialog.
    if (unlockShown && unlocks != null && article?.subject != null) {
        ProviderUnlockDialog(
            service = unlocks,
            subject = article.subject,
            title = article.title.text,
            posterPath = article.tmdbPosterPath,
            onDismiss = { unlockShown = false },
        )
    }
    // Paragraphs are separated by blank lines.
    val paragraphs = remember(article?.body?.text) {
        // The regex also treats lines holding only whitespace as separators, so "a\n\nb\n \nc"
        // gives ["a", "b", "c"]. The limit of 256 caps the split at 256 pieces, with the last one
        // keeping the remaining text. Blank pieces are dropped.
        article?.body?.text?.split(Regex("\\n\\s*\\n"), 256)?.filter { it.isNotBlank() }.orEmpty()
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("article_reader"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The back button stays available even when loading fails and no article is shown.
        item("back") { BackButton(model::closeArticle) }
        if (state.detail.loading) item("loading") { Loading() }
        if (state.detail.stale) item("saved") { SavedNotice() }
        // The retry handler is passed by name, so the trailing lambda parameter receives
        // ReaderRetryAction(model) and the tag keeps its "news_retry" default.
        state.detail.issue?.let { item("error") { Failure(it, onRetry = ReaderRetryAction(model)) } }
        if (article != null) {
            item("image") { EditorialImage(article) }
            item("title") {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    CategoryLabel(article.category)
                    Text(
                        article.title.text,
                        Modifier.testTag("article_title"),
                        style = MaterialTheme.typography.headlineLarge.copy(textDirection = TextDirection.ContentOrLtr),
                        fontWeight = FontWeight.Bold,
                    )
                    Byline(article)
                    // Attribution and the art credit appear only without a linked-film image,
                    // because that image replaces the editorial art they describe.
                    if (article.tmdbPosterPath == null) {
                        article.attribution?.let {
                            Text(
                                stringResource(R.string.news_attribution, it),
                                Modifier.testTag("article_attribution"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall.copy(textDirection = TextDirection.ContentOrLtr),
                            )
                        }
                    }
                    FallbackNotice(article)
                    if (article.tmdbPosterPath == null) {
                        val art = article.featuredImage
                        // If the image credit equals this exact literal, the localized credit
                        // string is shown instead. Any other credit, or no featured image, falls
                        // through as written in the condition.
                        Text(
                            if (art != null && art.credit != "Original HITV illustration") art.credit
                            else stringResource(R.string.news_art_credit),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // This is the first of two identical where-to-watch buttons, one under the
                    // title block and one after the body. Both only set the flag that opens the
                    // dialog.
                    if (unlocks != null && article.subject != null) {
                        WhereToWatchButton({ unlockShown = true })
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                }
            }
            // Paragraph keys and test tags use the paragraph's index, such as "paragraph_0" and
            // "article_paragraph_0". Text is selectable one paragraph at a time.
            items(paragraphs.size, key = { "paragraph_" + it }) { i ->
                SelectionContainer {
                    Text(
                        paragraphs[i],
                        Modifier.fillMaxWidth().testTag("article_paragraph_" + i),
                        style = MaterialTheme.typography.bodyLarge.copy(textDirection = TextDirection.ContentOrLtr),
                    )
                }
            }
            if (unlocks != null && article.subject != null) {
                item("where_to_watch_end") { WhereToWatchButton({ unlockShown = true }) }
            }
        }
    }
}

/**
 * Full-width primary button with a 52dp minimum height, shared by both where-to-watch positions in
 * the reader.
 */
@Composable
private fun WhereToWatchButton(onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .testTag("article_where_to_watch"),
        shape = RoundedCornerShape(14.dp),
    ) { Text(stringResource(R.string.provider_watch)) }
}

/**
 * Draws the header image for a card or the reader. A linked-film image path takes priority over
 * the bundled art chosen by the featured image key.
 */
@Composable
private fun EditorialImage(article: Article) {
    // A linked film's backdrop replaces the editorial art.
    article.tmdbPosterPath?.let {
        Artwork(
            it,
            Modifier.fillMaxWidth().height(160.dp).testTag("article_image_tmdb"),
            true,
        )
        // Returning early means the bundled editorial image is never drawn under the film image.
        return
    }
    // Only two keys get their own drawable. Any other key, or no featured image at all, uses the
    // general editorial art.
    val painter = when (article.featuredImage?.key) {
        "offline-notes" -> painterResource(R.drawable.news_offline_art)
        "discovery" -> painterResource(R.drawable.news_discovery_art)
        else -> painterResource(R.drawable.news_editorial_art)
    }
    // The test tag uses the featured key, or "reading-room" when there is none. The description
    // falls back to the localized credit text when there is no alt text.
    Image(
        painter = painter,
        contentDescription = article.featuredImage?.alt?.text ?: stringResource(R.string.news_art_credit),
        modifier = Modifier.fillMaxWidth().height(140.dp).testTag("article_image_" + (article.featuredImage?.key ?: "reading-room")),
        contentScale = ContentScale.Crop,
    )
}

/**
 * Maps category slugs to localized labels, and reuses several labels from the discovery section.
 * Unknown categories get the generic news label instead of failing.
 */
@Composable
private fun CategoryLabel(category: String) {
    val label = when (category) {
        "in-cinemas" -> R.string.discover_now_playing
        "movies" -> R.string.discover_movies
        "series" -> R.string.discover_tv
        "anime" -> R.string.discover_anime
        "coming-soon" -> R.string.discover_upcoming
        "app-updates" -> R.string.news_category_updates
        "guides" -> R.string.news_category_guides
        else -> R.string.news_category
    }
    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Text(
            stringResource(label),
            Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Shows the author with the publish date, formatted for the current UI locale.
 */
@Composable
private fun Byline(article: Article) {
    // The first locale in the configuration is the user's primary UI language, and it decides the
    // date format.
    val locale = LocalConfiguration.current.locales[0]
    val date = remember(article.publishedAt, locale) {
        // publishedAt is in seconds and Date expects milliseconds, so for example 90 becomes
        // 90,000. The formatted string is cached until the timestamp or locale changes.
        DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(Date(article.publishedAt * 1_000L))
    }
    Text(
        stringResource(R.string.news_byline, article.author, date),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall.copy(textDirection = TextDirection.ContentOrLtr),
    )
}

/**
 * Tells the reader that the article is shown in another language because no translation was
 * available for theirs.
 */
@Composable
private fun FallbackNotice(article: Article) {
    // The body is checked before the title, and `== true` treats a null flag as no fallback. If
    // neither text is a fallback, nothing is drawn.
    val fallback = article.body?.takeIf { it.isFallback == true } ?: article.title.takeIf { it.isFallback == true } ?: return
    // Expects resolvedLocale to be set on fallback text. The language name is given in the UI
    // language, so a French fallback reads as "French" to an English user.
    val language = Locale.forLanguageTag(fallback.resolvedLocale!!)
        .getDisplayLanguage(LocalConfiguration.current.locales[0])
    Text(
        stringResource(R.string.news_fallback, language),
        Modifier.testTag("news_language_fallback"),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Shared by the feed, where it exits the section, and the reader, where it closes the article.
 * Both uses carry the same test tag.
 */
@Composable
private fun BackButton(onBack: () -> Unit) {
    TextButton(onBack, modifier = Modifier.testTag("news_back")) {
        Icon(painterResource(R.drawable.ic_arrow_back), null, Modifier.size(18.dp))
        Text(stringResource(R.string.catalog_back))
    }
}

/**
 * Indeterminate progress bar with a caption, used both for first loads and for loading the next
 * page.
 */
@Composable
internal fun Loading() {
    Column(Modifier.testTag("news_loading"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        Text(stringResource(R.string.news_loading), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Marks content that comes from the stored copy rather than a fresh fetch.
 */
@Composable
internal fun SavedNotice() {
    Text(
        stringResource(R.string.news_saved),
        Modifier.testTag("news_saved"),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Shows an error with a retry button. The feed footer passes "news_more_retry" as the tag so a
 * page retry can be told apart from a full retry.
 */
@Composable
private fun Failure(issue: ArticleIssue, tag: String = "news_retry", onRetry: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only NOT_FOUND gets the unavailable message. Every other issue gets the general error
        // text.
        Text(
            stringResource(if (issue == ArticleIssue.NOT_FOUND) R.string.news_unavailable else R.string.news_error),
            Modifier.testTag("news_error"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        TextButton(onRetry, modifier = Modifier.testTag(tag)) { Text(stringResource(R.string.news_retry)) }
    }
}
