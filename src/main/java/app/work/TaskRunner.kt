/*
 * Runs one of several deferred actions from a single function object: the constructor captures
 * three arguments and a kind, and invoke casts the arguments back to the types that kind expects
 * before running its branch. The branches store worker progress inside a database transaction,
 * resume scroll requests whose bounds are visible and recompute the viewport target, and swap a
 * node's layer and text context and restore them afterwards. Others build list item content, shift
 * bounds for bring-into-view, merge styled ranges, decrement a guarded counter, or forward to UI
 * helpers. Callers must pass arguments in the order and types their kind reads, or the casts throw
 * ClassCastException.
 */
package app.work

import android.content.Context
import android.content.SharedPreferences
import androidx.room.RoomDatabase
import androidx.work.WorkInfo
import androidx.work.impl.WorkDatabase_Impl
import canvas.Layer
import canvas.SpanBuilder
import checks.Checks
import geometry.Bounds
import gestures.ScrollConfig
import gestures.ScrollRequest
import gestures.ViewportDefaults
import gestures.ViewportNode
import gestures.ViewportState
import handles.CounterHolder
import index.KeyIndex
import java.util.NoSuchElementException
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import layout.Coordinates
import list.ItemContentFactory
import list.ItemProvider
import list.ItemScope
import list.ListState
import modifier.BoundsCallback
import node.DerivedValue
import node.NodeOwner
import node.StateCell
import node.UiNode
import org.maplibre.android.geometry.LatLng
import ranges.IndexSpan
import relocation.RelocationNode
import sizes.SizeOps
import snapshot.ObservableValue
import spans.Spans
import storage.ProgressDao
import storage.WorkProgress
import styled.StyledRange
import styled.StyledText
import sync.Gate
import sync.StateCounter
import text.TextAnchor
import text.TextContext
import text.TextCursor
import ua.zalneria.core.search.SearchHit
import ua.zalneria.nav.ui.Places
import ua.zalneria.nav.ui.applyPreferences
import ua.zalneria.nav.ui.applySetting
import ua.zalneria.nav.ui.assignSlot
import ua.zalneria.nav.ui.pickLocation
import worker.Logger
import worker.ProgressData

/**
 * Function object holding three captured values; [kind] selects which call runs on [invoke].
 */
class TaskRunner(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int,
) : () -> Any? {

    /**
     * Fixes kind at 2, so invoke reads node, layer and context as first, second and third.
     */
    constructor(node: UiNode, layer: Layer, context: TextContext, owner: NodeOwner) : this(node, layer, context, 2)

    /**
     * The value of the chosen branch is the return value of invoke. Kind 0 gives null, kinds 1 and
     * 6 give Unit, and the others give the object they build or the result of the helper they
     * call.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val updater = first as ProgressUpdater
            val id = second as UUID
            val data = third as ProgressData
            run {
                val idStr = id.toString()
                Logger.get().debug(ProgressUpdater.TAG, "Updating progress for $id ($data)")
                // The outer transaction wraps both the spec lookup and the progress insert. It is
                // marked successful only after both finish, and the finally block always ends it.
                updater.database.beginTransaction()
                try {
                    // When no spec is found, error throws IllegalStateException with the
                    // setProgressAsync message, and the catch below logs and rethrows it.
                    val spec = (updater.database.g().getWorkSpec(idStr)
                        ?: error("Calls to setProgressAsync() must complete before a " +
                                 "ListenableWorker signals completion of work by returning an " +
                                 "instance of Result."))
                    // the stored state code matches the RUNNING ordinal
                    if (spec.state == WorkInfo.State.RUNNING.ordinal) {
                        val progress = WorkProgress(idStr, data)
                        val store = updater.database.f()
                        // insert the progress row in its own transaction
                        val db: RoomDatabase = store.database as WorkDatabase_Impl
                        // Checks that the caller is not inside a suspending transaction before
                        // this blocking one starts.
                        db.assertNotSuspendingTransaction()
                        // The insert commits only if setTransactionSuccessful runs before the
                        // endTransaction in the finally block.
                        db.beginTransaction()
                        try {
                            (store.insertAdapter as ProgressDao).insert(progress)
                            db.setTransactionSuccessful()
                        } finally { db.endTransaction() }
                    } else {
                        // A spec that exists but is not running gets no progress row. Only a
                        // warning is logged, and the outer transaction still commits.
                        Logger.get().warning(
                            ProgressUpdater.TAG,
                            "Ignoring setProgressAsync(...). WorkSpec ($idStr) is not in a RUNNING state."
                        )
                    }
                    updater.database.setTransactionSuccessful()
                } catch (t: Throwable) {
                    // Any failure, including the missing-spec error, is logged and rethrown.
                    // Because setTransactionSuccessful was skipped, the outer transaction rolls
                    // back.
                    Logger.get().error(ProgressUpdater.TAG, "Error updating Worker progress", t)
                    throw t
                } finally { updater.database.endTransaction() }
                null
            }
        }
        1 -> {
            val node = first as ViewportNode
            val state = second as ViewportState
            val config = third as ScrollConfig
            val queue = node.requests
            // resume pending requests from the end while their bounds are already in view
            while (true) {
                // Items are re-read on each pass because the removal below shrinks the vector.
                val items = queue.items
                var size = items.size
                if (size == 0) break
                if (size == 0) throw NoSuchElementException("MutableVector is empty.")
                // size becomes the last index, so with three requests content[2] is checked.
                size--
                val bounds = (items.content[size] as ScrollRequest).currentBounds.invoke() as Bounds?
                if (bounds != null && !ViewportNode.isInView(node, bounds, 0L, 0L, 3)) break
                // This point is reached only when the bounds are null or already in view, so the
                // last request is popped and its continuation is resumed with Unit. The first
                // request still out of view ends the loop and stays queued, along with every
                // request before it.
                val remaining = queue.items
                (remaining.removeAt(remaining.size - 1) as ScrollRequest).continuation.resume(Unit)
            }
            // trackFocused is cleared once the focused bounds are in view. Null bounds leave it
            // set.
            if (node.trackFocused) {
                val bounds = node.focusedBounds.invoke() as Bounds?
                if (bounds != null && ViewportNode.isInView(node, bounds, 0L, 0L, 3)) {
                    node.trackFocused = false
                }
            }
            // Runs after the queue and trackFocused have been updated.
            state.target = ViewportNode.calculateTarget(node, config, 0L)
            Unit
        }
        2 -> {
            val node = first as UiNode
            val layer = second as Layer
            val context = third as TextContext
            val layerState = node.layerState
            // The nested try/finally blocks restore the layer, text context, indices, cache and
            // enabled flag in reverse order of change, however the body exits.
            val previousLayer = layerState.current
            try {
                layerState.current = layer
                val previousContext = node.textContext
                val previousIndices = node.indices
                val previousCache = node.cache
                // indices and cache stay null inside the body and get their saved values back
                // afterwards.
                node.indices = null
                node.cache = null
                try {
                    node.textContext = context
                    val previousEnabled = layerState.enabled
                    try {
                        // enabled is false only inside the innermost try.
                        layerState.enabled = false
                        throw NullPointerException()
                    } finally {
                        layerState.enabled = previousEnabled
                    }
                } finally {
                    node.textContext = previousContext
                    node.indices = previousIndices
                    node.cache = previousCache
                }
            } finally {
                layerState.current = previousLayer
            }
        }
        3 -> {
            val derived = first as DerivedValue
            val listState = second as ListState
            val scope = third as ItemScope
            // The provider is read from the derived value on every call, so the factory is built
            // with its current value.
            val provider = derived.getValue() as ItemProvider
            // KeyIndex pairs the index span currently held by the list's range state with that
            // provider.
            val keyIndex = KeyIndex((listState.measure.rangeState as ObservableValue).getValue() as IndexSpan, provider)
            ItemContentFactory(listState, provider, scope, keyIndex)
        }
        4 -> {
            val relocationNode = first as RelocationNode
            // When localBounds returns null, the shift is skipped and the branch returns null.
            val bounds = RelocationNode.localBounds(relocationNode, second as Coordinates, third as BoundsCallback)
            val shifted: Bounds?
            if (bounds != null) {
                val viewport = relocationNode.viewport
                // The viewport size must differ from the unset default. Otherwise
                // Checks.illegalState is called with the placement message.
                if (SizeOps.isSame(viewport.viewportSize, ViewportDefaults.unsetSize)) {
                    Checks.illegalState("Expected BringIntoViewRequester to not be used before parents are placed.")
                }
                // flipping both sign bits negates the packed offset
                shifted = bounds.translate(
                    viewport.computeOffset(bounds, viewport.containerSize(), 0L) xor 0x8000000080000000uL.toLong()
                )
            } else {
                shifted = null
            }
            shifted
        }
        5 -> {
            val anchor = first as TextAnchor?
            val cursor = second as TextCursor
            val builder = third as SpanBuilder
            if (anchor != null) {
                // moveBy receives the signed distance to the anchor's offset. For example,
                // position 10 with anchor offset 4 gives -6.
                cursor.moveBy(cursor.offsetOf(anchor) - cursor.position)
            }
            val position = cursor.position
            var key: Int? = null
            // Collects the ranges up to the cursor position. The key of the last one, if any, is
            // passed to rangesFor.
            val ranges = Spans.collect(cursor, null, position, null)
            val last = ranges.lastOrNull() as StyledRange?
            if (last != null) {
                key = last.key
            }
            // rangesFor receives null when no ranges were collected.
            var pending: List<*> = builder.rangesFor(key)
            // carry the key of the last collected range over to the first pending one
            if (key != null && pending.isNotEmpty()) {
                val head = pending.first() as StyledRange
                val rest = pending.drop(1)
                // The head is rebuilt with the same start and style but the carried key, and the
                // remaining ranges keep their own keys.
                pending = listOf(StyledRange(head.start, head.style, key)) + rest
            }
            // The collected ranges come first, followed by the pending ones.
            StyledText(ranges + pending, builder.build())
        }
        6 -> {
            val gate = first as Gate
            val holder = second as CounterHolder
            val expectedRef = third as Ref.IntRef
            // gate.enter runs before the counter is read.
            gate.enter()
            val counter: AtomicInteger = holder.counter as StateCounter
            val expected = expectedRef.element
            // decrement only while bits 27..30 still hold the expected value
            var current: Int
            // The field is (current ushr 27) and 0xf. For example, 0x18000005 gives 3, so with
            // expected 3 it becomes 0x18000004. On a mismatch the same value is written back, so
            // the loop still ends after one successful compareAndSet.
            do {
                current = counter.get()
            } while (!counter.compareAndSet(current, if ((current ushr 27 and 0xf) == expected) current - 1 else current))
            Unit
        }
        // Kinds 7 to 9 and the default each forward to a UI helper with the StateCell as the third
        // argument. The default reads first as a String.
        7 -> applyPreferences(first as Context, second as SharedPreferences, third as StateCell)
        8 -> assignSlot(first as SearchHit, second as Places.Slot, third as StateCell)
        9 -> pickLocation(first as LatLng, second as () -> Any?, third as StateCell)
        else -> applySetting(first as String, second as Context, third as StateCell)
    }
}
