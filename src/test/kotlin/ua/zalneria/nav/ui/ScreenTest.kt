/*
 * Base for the screen tests: each test gets NavHub set up with a fresh database and preferences,
 * and every Compose view root created during the test is collected. nodes() advances the main
 * looper, lays out the attached roots and returns their merged semantics nodes. await polls a
 * getter through nodes() until it gives non-null or ten seconds pass, and text and click are built
 * on await. A test builds its own activity or calls show first, since click needs activity to
 * resolve string ids.
 */
package ua.zalneria.nav.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.zalneria.core.model.RadioKind
import ua.zalneria.nav.data.AppDb
import ua.zalneria.nav.data.EmitterEntity
import ua.zalneria.nav.data.Prefs
import ua.zalneria.nav.engine.NavHub

/**
 * The screens' harness: a ComponentActivity shows one screen, read and clicked through its Compose
 * semantics. Compose keeps its main-thread frame clock in a static that goes stale when Robolectric
 * resets the Choreographer for the next test, so each class holds one screen test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h2400dp")
abstract class ScreenTest {
    protected val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Roots are only ever added; nodes() skips the ones no longer attached to a window.
     */
    private val roots = CopyOnWriteArrayList<ViewRootForTest>()
    protected lateinit var activity: ComponentActivity
    /**
     * A getter, so it reads whatever database NavHub holds at the time of the call.
     */
    protected val dao get() = NavHub.db.emitters()

    @Before fun setUp() {
        NavHub.init(ctx, AppDb.create(ctx), Prefs(ctx))
        // Registered before any activity is built, so no root from the test is missed.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    /**
     * Clears the static callback so the finished instance stops collecting roots, then closes the
     * database NavHub holds.
     */
    @After fun tearDown() { ViewRootForTest.onViewCreatedCallback = null; NavHub.db.close() }

    protected fun show(content: @Composable () -> Unit) {
        // A bare ComponentActivity hosts the content, so the screen runs without MainActivity
        // around it.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
    }

    protected fun nodes(): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) // lets Compose's frame clock tick
        // Compose's own remeasure waits for a draw, which the host doesn't run: lazy lists shown later need it.
        return roots.filter { it.view.isAttachedToWindow }.onEach { it.measureAndLayoutForTest() }
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
    }

    protected fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /**
     * Each pass calls nodes() so frames advance even when get reads only app state. For example, a
     * getter that first answers on its third pass returns after two 20 ms sleeps. A timeout fails
     * through check, with every on-screen text in the message.
     */
    protected fun <T> await(get: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            get()?.let { return it }
            nodes()
            check(System.currentTimeMillis() < end) { "timed out: " + nodes().flatMap { it.texts() } }
            Thread.sleep(20)
        }
    }

    /**
     * Returns the first on-screen text that ok accepts, waiting until one appears.
     */
    protected fun text(ok: (String) -> Boolean) = await { nodes().flatMap { it.texts() }.firstOrNull(ok) }

    protected fun click(res: Int) = click(activity.getString(res))

    protected fun click(label: String) {
        // Matches a node by its text or content description. The node must have an OnClick action,
        // or reading it from config throws.
        await { nodes().firstOrNull { n -> label in n.texts() + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
            .config[SemanticsActions.OnClick].action!!.invoke()
    }

    /**
     * The 5 here is the count that RadioDataTest expects back after its export and import.
     */
    protected fun wifi(key: String) = EmitterEntity(key, RadioKind.WIFI.ordinal, 5, 5.0, 50.45, 30.52, 500.0, 1L, 2L, null)

    /**
     * The file goes in the cache folder; with no bytes it is not written at all, so it may not
     * exist.
     */
    protected fun file(name: String, bytes: ByteArray? = null): Uri =
        Uri.fromFile(File(ctx.cacheDir, name).apply { bytes?.let { writeBytes(it) } })
}
