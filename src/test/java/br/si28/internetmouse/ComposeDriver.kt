package br.si28.internetmouse

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.skia.Image
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Drives the activity's Compose scene (the ImageComposeScene that setContent made) in a Robolectric test:
 * - render(): idles the main looper and renders frames until nothing is pending; returns the last frame.
 * - texts(): the texts of every node (Text and text-field contents), dialogs included, in tree order.
 * - click(text): runs the OnClick action of the node showing [text] (a whole text first, else a part).
 * - type(label, value): sets the text of the text field whose label or placeholder is [label].
 * - slide(value): sets the value of the first slider.
 * - waitFor(text, timeoutMs): renders while the main looper's clock follows real time until [text] shows,
 *   for results that arrive from other threads (network); fails after the timeout.
 * click, type and slide render afterwards.
 */
class ComposeDriver(private val activity: ComponentActivity) {
    /**
     * A getter, so the scene is looked up again on every use, not captured when the driver is
     * built.
     */
    private val scene get() = checkNotNull(activity.composeScene) { "setContent was not called" }
    private val looper = shadowOf(Looper.getMainLooper())

    // Each frame is a second after the last, so any finite animation has ended by the next frame.
    private var frameTime = System.nanoTime()

    /**
     * Returns the last frame rendered. It stops after ten rounds even if invalidations remain, so
     * an endless animation cannot hang a test.
     */
    fun render(): Image {
        var image: Image
        var rounds = 0
        do {
            // Idling before the frame runs queued work. Idling after it runs effects that the
            // frame launched.
            looper.idle()
            frameTime += 1_000_000_000L
            image = scene.render(frameTime)
            looper.idle()
        } while (scene.hasInvalidations() && ++rounds < 10)
        return image
    }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun click(text: String) {
        val node = find(text) { SemanticsActions.OnClick in it.config }
        // OnClick may carry a null action. checkNotNull fails the test then, instead of doing
        // nothing.
        checkNotNull(node.config[SemanticsActions.OnClick].action).invoke()
        render()
    }

    fun type(label: String, value: String) {
        val node = find(label) { SemanticsActions.SetText in it.config }
        checkNotNull(node.config[SemanticsActions.SetText].action).invoke(AnnotatedString(value))
        render()
    }

    fun slide(value: Float) {
        val node = nodes().first { SemanticsActions.SetProgress in it.config }
        checkNotNull(node.config[SemanticsActions.SetProgress].action).invoke(value)
        render()
    }

    fun waitFor(text: String, timeoutMs: Long = 10_000) {
        val end = System.currentTimeMillis() + timeoutMs
        // A substring match, so the text may be part of a longer one.
        while (texts().none { text in it }) {
            check(System.currentTimeMillis() < end) { "\"$text\" not shown; texts: ${texts()}" }
            Thread.sleep(50)
            // Advances the looper clock along with real time, so delayed tasks such as timeouts
            // and polls fire.
            looper.idleFor(Duration.ofMillis(50))
            render()
        }
    }

    private fun find(text: String, accepts: (SemanticsNode) -> Boolean): SemanticsNode {
        val candidates = nodes().filter(accepts)
        // An exact match wins over a partial one. This way a short label is not taken from a
        // longer text earlier in the tree.
        return candidates.firstOrNull { text in it.texts() }
            ?: candidates.firstOrNull { n -> n.texts().any { text in it } }
            ?: error("No node for \"$text\"; texts: ${texts()}")
    }

    /**
     * An empty text field adds no entry, so it never shows up in texts().
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null })

    /**
     * The merged semantics nodes of the main owner and of each layer (dialogs, popups).
     * ImageComposeScene.roots throws NotImplementedError in Compose 1.7.3, so the owners are reached by
     * reflection.
     */
    private fun nodes(): List<SemanticsNode> {
        val composeScene = field(scene, "scene")!!
        val layers = field(composeScene, "layers") as List<*>
        // The main owner comes first, then the layers, so dialog nodes follow the screen's nodes
        // in tree order.
        val owners = listOf(field(composeScene, "mainOwner")) + layers.map { field(it!!, "owner") }
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        // RootNodeOwner is internal to Compose, so its getSemanticsOwner is called by reflection too.
        return owners.flatMap { walk((it!!.javaClass.getMethod("getSemanticsOwner").invoke(it) as SemanticsOwner).rootSemanticsNode) }
    }

    /**
     * Superclasses are searched because the field may be declared in a parent. It throws
     * NoSuchElementException if no class declares the name.
     */
    private fun field(target: Any, name: String): Any? =
        generateSequence<Class<*>>(target.javaClass) { it.superclass }
            .firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == name } }
            .apply { isAccessible = true }.get(target)
}
