package com.example.hitv

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

/**
 * Reads and drives the Compose tree of one window through its public semantics: an activity's, or
 * with [dialog] the latest dialog's, which has a window of its own.
 */
class Screen(private val window: () -> View?) {
    constructor(activity: Activity) : this({ activity.window.decorView })

    private fun root(): ViewRootForTest? {
        fun find(view: View): ViewRootForTest? = when (view) {
            is ViewRootForTest -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return window()?.let(::find)
    }

    /** Laid out first, as a frame would: Robolectric never draws. */
    fun nodes(): List<SemanticsNode> = root()?.run {
        measureAndLayoutForTest()
        semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
    }.orEmpty()

    fun tags(): List<String> = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }

    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun tagged(tag: String): SemanticsNode? = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    fun withText(text: String): SemanticsNode? = nodes().firstOrNull { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }

    /**
     * Runs the main looper (frames included) and lets background work go on. Robolectric never
     * draws, so the Compose root is measured and laid out here, as a frame would.
     */
    fun settle(millis: Long = 100) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
            root()?.measureAndLayoutForTest()
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    fun waitFor(what: String, seconds: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            if (System.currentTimeMillis() > end) {
                throw AssertionError("Timed out waiting for $what; on screen: ${tags()} ${texts()}")
            }
            settle(50)
        }
    }

    fun waitForTag(tag: String, seconds: Long = 20): SemanticsNode {
        waitFor("tag $tag", seconds) { tagged(tag) != null }
        return tagged(tag)!!
    }

    fun waitForText(text: String, seconds: Long = 20): SemanticsNode {
        waitFor("text $text", seconds) { withText(text) != null }
        return withText(text)!!
    }

    /** Clicks the node itself or, for a child text, its nearest clickable ancestor. */
    fun click(node: SemanticsNode) {
        var current: SemanticsNode? = node
        while (current != null && current.config.getOrNull(SemanticsActions.OnClick) == null) current = current.parent
        val action = current?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: throw AssertionError("Not clickable: ${node.config}")
        action()
        settle()
    }

    fun clickTag(tag: String) = click(waitForTag(tag))

    fun clickText(text: String) = click(waitForText(text))

    fun type(tag: String, text: String) {
        val node = waitForTag(tag)
        val field = if (node.config.getOrNull(SemanticsActions.SetText) != null) node
        else node.children.firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null } ?: throw AssertionError("Not editable: $tag")
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle()
    }

    companion object {
        /** The latest dialog while it is showing. */
        fun dialog() = Screen { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView }
    }
}
