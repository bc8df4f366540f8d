/*
 * Packs nine zero-argument actions into one Function0, chosen by index, with four untyped slots
 * that each case casts back to the types it needs. Index 0 retargets a child float animation.
 * Index 1 moves a WorkManager job to the foreground and posts its notification. The other indexes
 * pass the slots on to map-screen or report-dialog functions. Callers must store slot values in
 * the types the chosen case casts to, or invoke() fails with ClassCastException.
 */
package app.animation;

import android.content.Context;
import android.content.Intent;

import androidx.work.impl.foreground.SystemForegroundService;

import concurrent.TaskScope;

import foreground.ForegroundDispatcher;

import functions.Function0;

import java.util.List;
import java.util.UUID;

import lang.VoidResult;

import org.maplibre.android.geometry.LatLng;

import runtime.MutableState;
import runtime.ReadState;

import ua.zalneria.core.search.SearchHit;
import ua.zalneria.nav.ui.MapScreenKt;
import ua.zalneria.nav.ui.Places;
import ua.zalneria.nav.ui.ReportDialogKt;

import work.ForegroundInfo;
import work.HashCombinerExt;
import work.Logger;

import workids.WorkSpecIds;

import workimpl.Processor;
import workimpl.WorkerWrapper;

import workspec.WorkGenerationalId;
import workspec.WorkSpec;

import workutil.ForegroundUpdater;
import workutil.WakeLocks;

public final class ActionWrapper implements Function0 {
    // Selects which action invoke() runs.
    public final int index;
    public final Object array;
    public final Object receiver;
    public final Object valuesHolder;
    public final Object velocityVector;

    /**
     * Always builds the index 0 action. The slot order here differs from the general constructor,
     * which puts its second argument in valuesHolder and its third in receiver.
     */
    public ActionWrapper(Float f, ChildAnimation animationState, Float f2, MotionSpec animationSpec) {
        this.index = 0;
        this.array = f;
        this.receiver = animationState;
        this.valuesHolder = f2;
        this.velocityVector = animationSpec;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                Float targetValue = (Float) this.array;
                ChildAnimation animationState = (ChildAnimation) this.receiver;
                Float startVelocity = (Float) this.valuesHolder;
                MotionSpec animationSpec = (MotionSpec) this.velocityVector;
                // Rebuilds only when an endpoint changed, so repeated calls with the same pair
                // leave a running animation alone. Otherwise it stores both floats and starts a
                // fresh TargetAnimation from the array float to the valuesHolder float. It then
                // flags the parent as animating and marks this child for restart.
                if (!targetValue.equals(animationState.initialValue) || !startVelocity.equals(animationState.targetValue)) {
                    animationState.initialValue = targetValue;
                    animationState.targetValue = startVelocity;
                    animationState.animation = new TargetAnimation(animationSpec, AnimationVectors.floatConverter, targetValue, startVelocity, null);
                    animationState.parent.isAnimating.setValue(Boolean.TRUE);
                    animationState.finished = false;
                    animationState.restartPending = true;
                }
                return VoidResult.INSTANCE;
            case 1:
                ForegroundUpdater updater = (ForegroundUpdater) this.array;
                UUID id = (UUID) this.valuesHolder;
                ForegroundInfo foregroundInfo = (ForegroundInfo) this.receiver;
                Context context = (Context) this.velocityVector;
                String string = id.toString();
                WorkSpec workSpec = updater.workSpecDao.getWorkSpec(string);
                // A job whose spec is gone or already in a finished state can no longer be
                // promoted, so the call fails here instead of starting a service for it.
                if (workSpec == null || HashCombinerExt.isFinished(workSpec.state)) {
                    throw new IllegalStateException("Calls to setForegroundAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.");
                }
                Processor processor = updater.processor;
                // Holding processor.lock while removing from enqueuedWorkers and adding to
                // foregroundWorkers keeps the worker in one of the two maps for any code that also
                // takes this lock.
                synchronized (processor.lock) {
                    Logger.get().info(Processor.TAG, "Moving WorkSpec (" + string + ") to the foreground");
                    WorkerWrapper workerWrapper = (WorkerWrapper) processor.enqueuedWorkers.remove(string);
                    // If the worker is not in enqueuedWorkers, nothing is moved or started under
                    // the lock, but the notify intent below is still sent.
                    if (workerWrapper != null) {
                        // The wake lock is created and acquired only while the field is null;
                        // later workers reuse the lock already held.
                        if (processor.wakeLock == null) {
                            (processor.wakeLock = WakeLocks.newWakeLock(processor.context, "ProcessorForegroundLck")).acquire();
                        }
                        processor.foregroundWorkers.put(string, workerWrapper);
                        Intent startIntent = ForegroundDispatcher.createStartIntent(processor.context, WorkSpecIds.generationalId(workerWrapper.workSpec), foregroundInfo);
                        processor.context.startForegroundService(startIntent);
                    }
                }
                WorkGenerationalId workGenerationId = WorkSpecIds.generationalId(workSpec);
                String str = ForegroundDispatcher.TAG;
                // Packs the notification, its id and service type, plus the spec id and
                // generation, into an ACTION_NOTIFY intent for SystemForegroundService. This runs
                // whether or not a worker was moved above.
                Intent intent = new Intent(context, SystemForegroundService.class);
                intent.setAction("ACTION_NOTIFY");
                intent.putExtra("KEY_NOTIFICATION_ID", foregroundInfo.notificationId);
                intent.putExtra("KEY_FOREGROUND_SERVICE_TYPE", foregroundInfo.foregroundServiceType);
                intent.putExtra("KEY_NOTIFICATION", foregroundInfo.notification);
                intent.putExtra("KEY_WORKSPEC_ID", workGenerationId.workSpecId);
                intent.putExtra("KEY_GENERATION", workGenerationId.generation);
                context.startService(intent);
                // Unlike index 0, this case returns null rather than VoidResult.INSTANCE.
                return null;
            case 2:
                return MapScreenKt.mapScreenListAction((List) this.array, (Context) this.valuesHolder, (ReadState) this.receiver, (MutableState) this.velocityVector);
            case 3:
                return MapScreenKt.savePlaceRow((Context) this.array, (Places.Slot) this.valuesHolder, (SearchHit) this.receiver, (MutableState) this.velocityVector);
            case 4:
                return MapScreenKt.manualFixDialogItem((String) this.array, (LatLng) this.valuesHolder, (Context) this.receiver, (Function0) this.velocityVector);
            case 5:
                return MapScreenKt.saveLatLngToSlot((LatLng) this.array, (Context) this.valuesHolder, (Places.Slot) this.receiver, (Function0) this.velocityVector);
            case 6:
                return MapScreenKt.placeButtonsHitContent((SearchHit) this.array, (Context) this.valuesHolder, (Places.Slot) this.receiver, (Function0) this.velocityVector);
            case 7:
                return MapScreenKt.placeButtons((Context) this.array, (Places.Slot) this.valuesHolder, (MutableState) this.receiver, (MutableState) this.velocityVector);
            // Any index outside 0 to 7 lands here and runs the share-report action.
            default:
                return ReportDialogKt.launchShareReport((TaskScope) this.array, (Context) this.valuesHolder, (Function0) this.receiver, (MutableState) this.velocityVector);
        }
    }

    /**
     * Takes the index explicitly; the stored index alone picks the case in invoke().
     */
    public ActionWrapper(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.index = i;
        this.array = obj;
        this.valuesHolder = obj2;
        this.receiver = obj3;
        this.velocityVector = obj4;
    }
}
