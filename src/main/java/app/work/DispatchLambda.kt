/*
 * Runs one of twenty fixed actions, chosen by an integer code, as a no-argument function. The code
 * and the target are fixed at construction. invoke switches on the code and casts target to the
 * type that action needs, so a target of any other type makes the cast throw ClassCastException.
 * Side-effect actions return Unit, while the others return a computed value, the target itself or
 * a Boolean.
 */
package app.work

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Trace
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import androidx.car.app.utils.b_2
import androidx.room.r0_2
import app.animation.StateTransition
import app.density.DensityProvider
import app.descriptors.FieldDescriptor
import app.dimension.DpSizes
import app.dispatch.PositionedDispatcher
import app.draw.DrawSource
import app.editor.EditorHost
import app.errors.ErrorReporter
import app.input.ViewHolder
import app.jobs.Jobs
import app.layout.MapInteractionListener
import app.layout.NodeState
import app.node.NodeHandle
import app.platform.ScopeHolder
import app.platform.StoreOwner
import app.platform.ViewOwner
import app.platform.WindowSizeInfo
import app.popup.PopupWindowView
import app.provider.ValueHolder
import app.provider.ValueSource
import app.saveable.ValuesStore
import app.state.ChangeNotifier
import app.transition.VisibilityPhase
import app.tree.TreeNode
import app.unit.PackedSizes
import app.values.FieldValue
import app.vector.Vector
import app.vector.VectorList
import app.windowcompat.MetricsReaderApi30
import app.windowcompat.MetricsReaderApi34
import app.windowcompat.MetricsReaderBase
import app.windowmetrics.MetricsDefaults
import app.workmanager.SchedulerDispatch
import app.workmanager.WorkManagerCore
import javax.net.ssl.SSLPeerUnverifiedException

class DispatchLambda(val type: Int, val target: Any) : Function0<Any?> {

    /**
     * Wraps a list-producing lambda under code 19, whose branch invokes it and casts the result to
     * a nullable List.
     */
    constructor(source: () -> Any?) : this(19, source)

    /**
     * Each branch reads only type and target, so calling again repeats the action; code 14 does
     * nothing, and any code not listed returns true only when the transition's current and target
     * states are both PostExit.
     */
    override fun invoke(): Any? = when (type) {
        0 -> {
            val task = target as WorkManagerCore
            val database = task.workDatabase
            // The transaction block runs to completion before the schedulers are handed the
            // database, so scheduling starts only after it returns.
            database.runInTransaction(
                b_2(2, database, task, "country_data")
            )
            SchedulerDispatch.schedule(task.configuration, database, task.schedulers)
            Unit
        }

        1 -> {
            (target as NodeHandle).invalidateNode()
            Unit
        }

        2 -> {
            val runnable = target as PositionedDispatcher
            // The pending callback reference is cleared before dispatch runs, and the finally
            // block closes the trace section even when dispatch throws.
            runnable.scheduledCallback = null
            Trace.beginSection("OnPositionedDispatch")
            try {
                runnable.dispatch()
            } finally {
                Trace.endSection()
            }
            Unit
        }

        3 -> {
            (target as ChangeNotifier).changeSignal.setValue(Unit)
            Unit
        }

        4 -> ((target as ViewHolder).view as View).context.getSystemService("input_method") as InputMethodManager
        // Passing false creates a connection that is not a full editor.
        5 -> BaseInputConnection((target as EditorHost).view, false)
        6 -> (target as ValueHolder).value
        7 -> (target as ValueSource).provide()
        8 -> {
            val layout = target as NodeState
            // Deactivation happens only while the active flag is false, and a null composition is
            // skipped.
            if (!layout.active.value) {
                layout.composition?.deactivate()
            }
            Unit
        }

        9 -> {
            val result = (target as MapInteractionListener).currentState()
            val map = result.root
            // Work happens only when the recorded child count differs from the root's current
            // child vector size; equal counts return Unit without touching anything.
            if (result.childCount != ((map.children() as VectorList).vector as Vector).size) {
                val values = result.nodeStates
                val slots = values.values
                val metadata = values.metadata
                // Each Long in metadata covers eight slots, one byte each; a metadata array
                // shorter than two words makes lastIndex negative and skips the scan.
                val lastIndex = metadata.size - 2
                // Marks the state of every occupied slot for recomposition.
                if (lastIndex >= 0) {
                    var i = 0
                    while (true) {
                        var word = metadata[i]
                        // When the masked value equals the mask, the whole word is skipped without
                        // reading its bytes.
                        if (((word.inv() shl 7) and word and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                            // count is 8 for each word before lastIndex and 7 on lastIndex: with
                            // lastIndex 5, i=2 gives (−3).inv() = 2 and 8−0, while i=5 gives
                            // 0.inv() = −1, whose top bit makes 8−1.
                            val count = 8 - ((i - lastIndex).inv() ushr 31)
                            for (j in 0 until count) {
                                // A byte below 128 marks a slot to flag; the slot index is the
                                // word index times 8 plus the byte position, so byte 3 of word 2
                                // is slot 19.
                                if ((word and 0xffL) < 128L) {
                                    (slots[(i shl 3) + j] as NodeState).forceRecompose = true
                                }
                                word = word shr 8
                            }
                            // A short count means lastIndex was just scanned, so the loop ends.
                            if (count != 8) {
                                break
                            }
                        }
                        if (i == lastIndex) {
                            break
                        }
                        i++
                    }
                }
                // With a lookahead root, a lookahead remeasure is requested only if no measure is
                // already pending; otherwise a remeasure is requested unless the root is
                // deactivated.
                if (map.lookaheadRoot != null) {
                    if (!map.delegate.measurePending) {
                        TreeNode.requestLookaheadRemeasure(map, false, 7)
                    }
                } else if (!map.isDeactivated()) {
                    TreeNode.requestRemeasure(map, false, 7)
                }
            }
            Unit
        }

        10 -> {
            val layerId = target as TreeNode
            // The measure pass is flagged invalidated, and so is the lookahead pass when present.
            layerId.delegate.apply { measurePass.invalidated = true; lookaheadPass?.invalidated = true }
            Unit
        }

        11 -> target as DrawSource
        // Returns an all-null array with one slot per descriptor.
        12 -> arrayOfNulls<FieldValue>((target as Array<FieldDescriptor>).size)
        13 -> {
            // Cancels the held job with a null cause.
            Jobs.cancel((target as ScopeHolder).job, null)
            Unit
        }
        14 -> Unit
        15 -> {
            val view = (target as ViewOwner).view
            // This comparison of two zeros picks between measuring real window bounds and
            // reporting a zero pixel size.
            if (PackedSizes.isEqual(0L, 0L)) {
                val context = view.context
                // Unwraps the context until an activity, input method service or application is reached.
                var hostContext: Context? = context
                while (true) {
                    if (hostContext is ContextWrapper) {
                        if (hostContext is Activity || hostContext is InputMethodService || hostContext is Application) {
                            break
                        }
                        val wrapper: ContextWrapper = hostContext
                        if (wrapper.baseContext != null) {
                            hostContext = wrapper.baseContext
                            continue
                        }
                    }
                    hostContext = null
                    break
                }
                // With a host context, the bounds come from the reader matching the SDK level: 34
                // and up, 30 to 33, or the base reader below 30.
                if (hostContext != null) {
                    val calculator = MetricsDefaults.calculator
                    val wrapper = hostContext as ContextWrapper
                    val sdk = Build.VERSION.SDK_INT
                    val metrics = (if (sdk >= 34) MetricsReaderApi34.instance else if (sdk >= 30) MetricsReaderApi30.instance else MetricsReaderBase.instance)
                        .computeMetrics(wrapper, calculator.densityHelper)
                    val width = metrics.bounds().width()
                    // Width goes in the high 32 bits and height in the low 32, so bounds of 1080
                    // by 2400 pack to (1080 shl 32) or 2400.
                    val size = (0xffffffffL and metrics.bounds().height().toLong()) or (width.toLong() shl 32)
                    val density = DensityProvider.of(hostContext).toDpSize(r0_2.A(size))
                    WindowSizeInfo(size, density)
                } else {
                    // Without a host context, the configuration's dp width and height are packed,
                    // converted to pixels, and stored alongside the dp size.
                    val configuration = context.resources.configuration
                    val density = DensityProvider.of(context)
                    val size = DpSizes.pack(configuration.screenWidthDp, configuration.screenHeightDp)
                    val pixelSize = density.toPixelSize(size)
                    // Each half of the pixel size holds float bits; each half is decoded and
                    // truncated to Int before repacking, so 1080.7 becomes 1080.
                    val width = Float.fromBits((pixelSize shr 32).toInt()).toInt()
                    val packed = (Float.fromBits((pixelSize and 0xffffffffL).toInt()).toInt().toLong() and 0xffffffffL) or (width.toLong() shl 32)
                    WindowSizeInfo(packed, size)
                }
            } else {
                val density = DensityProvider.of(view.context)
                WindowSizeInfo(0L, density.toDpSize(r0_2.A(0L)))
            }
        }

        16 -> {
            val entry = (target as StoreOwner).entry
            val store = entry.store as ValuesStore
            // A disposed store is left alone; an already entered store is reported before install
            // runs again, and the flag is set only after install returns.
            if (!store.disposed) {
                if (store.entered) {
                    ErrorReporter.fail("ManagedValuesStore tried to enter composition twice. Did you attempt to install the same store multiple times or into two compositions?")
                }
                store.install()
                store.entered = true
            }
            Unit
        }
        17 -> {
            val xyzLayer = target as PopupWindowView
            // True only when the parent coordinates exist and are attached and the content size is
            // known.
            PopupWindowView.parentCoordinates(xyzLayer)?.takeIf { it.isAttached() } != null && xyzLayer.popupContentSize != null
        }
        18 -> target as List<*>
        19 -> {
            try {
                (target as () -> Any?).invoke() as List<*>?
            } catch (e: SSLPeerUnverifiedException) {
                emptyList<Any?>()
            }
        }

        else -> (target as StateTransition).run { currentState() === VisibilityPhase.PostExit && targetState.value === VisibilityPhase.PostExit }
    }
}
