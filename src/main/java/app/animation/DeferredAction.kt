/*
 * Runs one of many small callbacks, chosen by kind, using the two captured values first and second
 * and often the receiver passed to invoke. Registration kinds add an entry to a host collection
 * and return a DisposeAction built from the same pair with its own kind number. The other kinds
 * remove queued requests, draw content under a path, outline or rect, forward drag deltas, place a
 * child, track subscriptions, or close a lifecycle or session. Every branch casts first, second
 * and receiver to fixed types, so a mismatched kind fails with a ClassCastException.
 */
package app.animation

import android.view.View
import back.BackCallbackCancel
import back.BackCallbackHandle
import base.VoidResult
import cache.DrawCacheScope
import callbacks.BackEntry
import drawing.DrawingScope
import errors.Throwables
import functions.InBuiltinCheck
import geometry.FloatPoint
import geometry.FloatSize
import gestures.DeltaAccumulator
import gestures.DeltaDispatcher
import gestures.DispatchConfig
import gestures.DragDelta
import gestures.DragNode
import gestures.GestureDefaults
import gestures.GestureRequest
import gestures.Orientation
import gestures.RequestHolder
import graphics.Brush
import graphics.Outline
import graphics.Path
import graphics.PathOutline
import graphics.Shape
import handlers.BackHandlerState
import holders.KeyedRegistry
import holders.PendingCompletion
import holders.SessionHolder
import input.KeyInput
import jobs.JobLauncher
import jobs.JobScope
import jobs.StartMode
import layout.Placeable
import layout.PlacementScope
import modifiers.DrawCallback
import nodes.ContentDrawer
import overlay.OverlayState
import pointer.PointerInput
import requests.PendingRequest
import requests.QueuedRequest
import requests.RequestList
import runtime.ChangeRecorder
import runtime.HostState
import runtime.KeyedEvent
import runtime.LifecycleHost
import runtime.MutableState
import runtime.ReadableState
import runtime.SubscriptionTracker
import scatter.ScatterSet
import state.ColorSource
import state.DeltaTarget
import state.ScaleSource
import storage.StateStore
import storage.StoreEntry
import streams.Subscriber
import support.EventNode
import text.OffsetConfig
import text.ViewAttacher
import v4.Registry
import java.util.concurrent.CancellationException

/**
 * kind picks the branch in invoke; first and second are stored untyped and cast by that branch.
 */
class DeferredAction(
    val kind: Int,
    val first: Any?,
    val second: Any?
) : InBuiltinCheck<Any?, Any?> {

    /**
     * Builds kind 16 with source as first and state as second; entry is not stored anywhere.
     */
    constructor(source: ScaleSource, entry: HostEntry, state: MutableState) : this(16, source, state)

    /**
     * The receiver is ignored by registration kinds and is the draw, placement, drag or event
     * scope for the others.
     */
    override fun invoke(receiver: Any?): Any? = when (kind) {
        0 -> {
            val state = first as VisibilityTracker
            val target = second as TrackedEntry
            // The entry is added before visible is set, so anything that reacts to visible already
            // sees the entry.
            state.entries.add(target)
            state.visible.value = true
            DisposeAction(0, state, target)
        }
        1 -> {
            val job = first as JobScope
            val trigger = second as EffectHost

            // Launches HostLaunchBlock undispatched, so it starts running in the caller before
            // launch returns; the result is an EmptyDisposal rather than a DisposeAction.
            JobLauncher.launch(job, null, StartMode.UNDISPATCHED, HostLaunchBlock(trigger, null), 1)
            EmptyDisposal()
        }
        2 -> {
            val dispatcher = first as EffectHost
            val lifecycleOwner = second as EffectHost
            dispatcher.children.add(lifecycleOwner)
            DisposeAction(1, dispatcher, lifecycleOwner)
        }
        3 -> {
            val saveable = first as EffectHost
            val obj = second as HostSegment
            // Unlike kinds 2 and 4, nothing is added here; only the DisposeAction is built.
            DisposeAction(2, saveable, obj)
        }
        4 -> {
            val dispatcher = first as EffectHost
            val observer = second as HostEntry
            dispatcher.entries.add(observer)
            DisposeAction(3, dispatcher, observer)
        }
        5 -> {
            val result = first as RequestList
            val requestHandle = second as PendingRequest
            result.remove(requestHandle)
            VoidResult
        }
        6 -> {
            val path = first as Path
            val brush = second as Brush
            val scope = receiver as ContentDrawer
            // Child content is drawn first, so the path is painted over it.
            scope.drawContent()
            DrawingScope.drawPath(scope, path, brush, 0f, null, 60)
            VoidResult
        }
        7 -> {
            val wrapper = first as PathOutline
            val brush = second as Brush
            val scope = receiver as ContentDrawer

            scope.drawContent()
            DrawingScope.drawPath(scope, wrapper.path, brush, 0f, null, 60)
            VoidResult
        }
        8 -> {
            val entry = first as KeyInput
            val flag = second as kotlin.jvm.internal.Ref.BooleanRef
            // The shared flag is ORed, so once any node handles the key it stays true. The branch
            // returns false from then on, which signals callers to stop offering the event.
            val handled = (receiver as EventNode).onKey(entry)
            flag.element = flag.element || handled
            !flag.element
        }
        9 -> {
            val ctx = first as PointerInput
            val flag = second as kotlin.jvm.internal.Ref.BooleanRef
            // Same accumulation as kind 8, for pointer input.
            val handled = (receiver as EventNode).onPointer(ctx)
            flag.element = flag.element || handled
            !flag.element
        }
        10 -> {
            val result = first as RequestList
            val requestHandle = second as QueuedRequest
            result.remove(requestHandle)
            VoidResult
        }
        11 -> {
            val consumer = first as BackHandlerState
            val dispatcher = second as BackEntry

            val filter = consumer.registry
            // When the consumer has a registry, the token goes straight into it. Otherwise the
            // owner's dispatcher registry is used, and the branch throws if owner is also null.
            if (filter != null) {
                Registry.register(filter, dispatcher.token)
            } else {

                val nestedConsumer = consumer.owner
                    ?: throw IllegalStateException("Unreachable")
                val listener = BackCallbackHandle(
                    dispatcher.callback,
                    BackCallbackCancel(dispatcher.callback, null)
                )
                // The new handle is added to the callback's handles before it is registered, so
                // the callback already tracks it when registration happens.
                dispatcher.callback.handles.add(listener)
                Registry.register(nestedConsumer.dispatcher().registry, listener)
            }
            DisposeAction(4, consumer, dispatcher)
        }
        12 -> {
            val wrapper = first as RequestHolder
            val request = second as GestureRequest
            wrapper.queue.remove(request)
            VoidResult
        }
        13 -> {
            val result = first as DeltaTarget
            val state = second as DragNode
            val ctx = receiver as DragDelta

            // The offset is negated when reverseDirection is set; for example, (3, -4) becomes
            // (-3, 4).
            val direction = if (state.reverseDirection) {
                FloatPoint.times(-1f, ctx.offset)
            } else {
                FloatPoint.times(1f, ctx.offset)
            }
            val vertical = state.orientation == Orientation.Vertical
            val defaults = GestureDefaults.fallback

            // X sits in the high 32 bits and y in the low 32. Vertical sends the low half and
            // horizontal the high half, so the reversed vertical example above sends 4.
            result.consumer.accept(java.lang.Float.intBitsToFloat((if (vertical) direction and 0xFFFF_FFFFL else direction shr 32).toInt()))
            VoidResult
        }
        14 -> {
            val anchor = first as DeltaDispatcher
            val info = second as DispatchConfig
            val scope = receiver as DragDelta

            // A sign of -1 flips the vector when the scope is reversed, after one axis is
            // rewritten through withAxis.
            val sign = if (scope.reversed) -1f else 1f
            val velocity = if (info.orientation == Orientation.Horizontal) {
                FloatPoint.times(sign, FloatPoint.withAxis(scope.offset, 0f, 1))
            } else {
                FloatPoint.times(sign, FloatPoint.withAxis(scope.offset, 0f, 2))
            }
            anchor.dispatch(velocity, 1)
            VoidResult
        }
        15 -> {
            val stopwatch = first as DeltaAccumulator
            @Suppress("UNCHECKED_CAST")
            val callback = second as InBuiltinCheck<Any?, Any?>
            // Pending is read and reset before the callback, so a delta accumulated during the
            // callback stays for the next drain instead of being cleared.
            val dt = stopwatch.pending
            stopwatch.pending = 0f
            callback.invoke(dt)
            VoidResult
        }
        16 -> {
            val tracker = first as ReadableState
            val previous = second as MutableState
            val vec = receiver as FloatSize

            // Both components of the receiver size are scaled by the tracker's value; for example,
            // (100, 50) with a factor of 0.5 gives (50, 25).
            val factor = (tracker.value as Number).toFloat()
            val sx = java.lang.Float.intBitsToFloat((vec.packed ushr 32).toInt()) * factor
            val sy = java.lang.Float.intBitsToFloat((vec.packed and 0xFFFF_FFFFL).toInt()) * factor

            val oldScale = previous.value as FloatSize
            val oldSx = java.lang.Float.intBitsToFloat((oldScale.packed ushr 32).toInt())
            val oldSy = java.lang.Float.intBitsToFloat((oldScale.packed and 0xFFFF_FFFFL).toInt())
            // The state is written only when a component differs, so an equal scale leaves
            // previous untouched.
            if (oldSx != sx || oldSy != sy) {
                // This repacks sx into the high 32 bits and sy into the low 32; the mask keeps a
                // negative sy from overwriting the high half.
                val packed = (java.lang.Float.floatToRawIntBits(sx).toLong() shl 32) or
                        (java.lang.Float.floatToRawIntBits(sy).toLong() and 0xFFFF_FFFFL)
                previous.value = FloatSize(packed)
            }
            VoidResult
        }
        17 -> {
            val factory = first as Shape
            val state = second as ColorSource
            val drawScope = receiver as DrawCacheScope

            // The outline is created once per cache build from the owner's size and layout
            // direction. Kind 18 then draws it with the current color on each draw.
            val painter = factory.createOutline(drawScope.owner.size(), drawScope.owner.layoutDirection, drawScope)
            val decorated = DeferredAction(18, painter, state)
            drawScope.onDraw(DrawCallback(1, decorated))
        }
        18 -> {
            val painter = first as Outline
            val state = second as ColorSource
            val scope = receiver as DrawingScope
            Outline.draw(scope, painter, state.color())
            VoidResult
        }
        19 -> {
            val info = first as OffsetConfig
            val node = second as Placeable
            val ctx = receiver as PlacementScope
            // placeRelative is used when relative is set, and place otherwise; both take pixel
            // coordinates converted with toPx.
            if (info.relative) {
                PlacementScope.placeRelative(ctx, node, ctx.toPx(info.x), ctx.toPx(info.y))
            } else {
                PlacementScope.place(ctx, node, ctx.toPx(info.x), ctx.toPx(info.y))
            }
            VoidResult
        }
        20 -> {
            val holder = first as ViewAttacher
            val projector = second as View

            // The view is attached immediately; the returned DisposeAction keeps both the holder
            // and the view.
            holder.attach(projector)
            DisposeAction(5, holder, projector)
        }
        21 -> {
            val context = first as SubscriptionTracker
            val callback = second as Subscriber
            // Records the receiver key together with its subscriber, so kind 22 can later find the
            // subscriber by key.
            context.events.add(KeyedEvent(receiver, callback))
            VoidResult
        }
        22 -> {
            val changedKeys = first as Set<*>
            val context = second as SubscriptionTracker

            // Only keys present in the changed set are looked up; the others are ignored.
            if (receiver in changedKeys) {
                val changeScope = context.byKey
                val pending = context.pending
                // A lookup yields null, a single subscriber, or a ScatterSet of subscribers.
                val element = changeScope.lookup(receiver)
                element?.let { el ->
                    if (el is ScatterSet) {
                        val elements = el.elements
                        val keys = el.metadata

                        // Each metadata word covers a group of 8 slots; a byte below 0x80 marks an occupied slot
                        for (slot in 0..keys.size - 2) {
                            var word = keys[slot]

                            // Groups that fail this mask test are skipped whole; the others are
                            // scanned byte by byte below.
                            val anyKey = (word.inv() shl 7) and word and -0x7f7f7f7f7f7f7f80L
                            if (anyKey != -9187201950435737472L) {
                                // This yields 8 for every group before the last and 7 for the
                                // last. For slot == size - 2 the difference is 0, its inverse is
                                // -1, and ushr 31 gives 1.
                                val groupOffset = 8 - ((slot - (keys.size - 2)).inv() ushr 31)
                                for (bit in 0 until groupOffset) {
                                    if ((word and 0xFFL) < 128L) {
                                        // Slot s, byte b maps to element index s * 8 + b; for
                                        // example, slot 2, byte 3 is element 19.
                                        pending.add(elements[(slot shl 3) + bit] as Subscriber)
                                    }
                                    // Shifts the next slot's byte into the low 8 bits.
                                    word = word shr 8
                                }
                                // A short group is the final one, so scanning ends after it.
                                if (groupOffset != 8) break
                            }
                            if (slot == keys.size - 2) break
                        }
                    } else {
                        // A non-set value is treated as a single subscriber.
                        pending.add(el as Subscriber)
                    }
                }
            }
            VoidResult
        }
        23 -> {
            val context = first as ChangeRecorder

            val callback = second as ScatterSet?

            context.record(receiver)
            callback?.add(receiver)
            VoidResult
        }
        24 -> {
            val context = first as LifecycleHost
            val thrown = second as Throwable?

            val completion = receiver as Throwable?
            synchronized(context.lock) {
                // The stored error is always thrown. When both errors exist, completion is
                // attached as suppressed unless it is a CancellationException. When thrown is
                // null, closeCause becomes null even if completion is not.
                val newError = if (thrown != null && completion != null) {
                    val fatal = if (completion is CancellationException) null else completion
                    thrown.also { fatal?.let { Throwables.addSuppressed(thrown, it) } }
                } else {
                    thrown
                }
                context.closeCause = newError
                context.stateFlow.update(null, HostState.ShutDown)
            }
            VoidResult
        }
        25 -> {
            val state = first as SessionHolder
            val callback = second as PendingCompletion

            val cancelled = VoidResult
            // The session is closed and cleared, then the signal is completed and cleared;
            // clearing makes a repeat call a no-op for both.
            state.session?.close()
            state.session = null
            callback.signal?.complete(cancelled)
            callback.signal = null
            cancelled
        }
        26 -> {
            val registry = first as KeyedRegistry
            val key = second
            // The key is inserted now; the DisposeAction carries the registry and key.
            registry.keys.insert(key)
            DisposeAction(6, registry, key)
        }
        27 -> {
            val store = first as StateStore
            val entry = second as StoreEntry

            val values = receiver as Map<*, *>
            // Builds a KeyedRegistry from the store, the receiver map and the entry; nothing is
            // registered here.
            KeyedRegistry(store, values, entry)
        }
        28 -> {
            val canvasScope = first as OverlayState
            val context = second as Brush
            val drawScope = receiver as ContentDrawer
            drawScope.drawContent()
            val labelAnimation = canvasScope.active
            val selectionAnimation = canvasScope.highlighted
            // The rect is drawn over the content only while active or highlighted is true.
            if (labelAnimation.value as Boolean || selectionAnimation.value as Boolean) {
                DrawingScope.drawRect(
                    drawScope,
                    context,
                    0L,
                    0L,
                    0f,
                    null,
                    126
                )
            }
            VoidResult
        }
        else -> {
            // Any kind outside 0..28 lands here, including negative ones.
            val workflow = first as MutableState
            val result = second as RequestList
            DisposeAction(7, workflow, result)
        }
    }
}
