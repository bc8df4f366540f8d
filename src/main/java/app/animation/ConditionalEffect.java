/*
 * Composable host that keeps a launched effect alive only while isVisible or isAnimating is true,
 * and hands that effect a remembered state slot and this object. The ChildAnimation queue, the two
 * flags and lastTime are fields shared with whatever reads this object.
 */
package app.animation;

import collection.MutableVector;

import functions.Function2;

import runtime.ComposeRuntime;
import runtime.Composer;
import runtime.ComposerImpl;
import runtime.Composers;
import runtime.MutableState;
import runtime.MutableValue;
import runtime.ScopeUpdateScope;

public final class ConditionalEffect {
    public final MutableVector effectQueue;
    public final MutableValue isAnimating;
    public long lastTime;
    public final MutableValue isVisible;

    public ConditionalEffect() {
        // The queue starts with a 16-slot backing array, lastTime at Long.MIN_VALUE, isAnimating
        // false and isVisible true.
        ChildAnimation[] elements = new ChildAnimation[16];
        this.effectQueue = new MutableVector(elements);
        Boolean bool = Boolean.FALSE;
        this.isAnimating = ComposeRuntime.mutableStateOf(bool);
        this.lastTime = Long.MIN_VALUE;
        this.isVisible = ComposeRuntime.mutableStateOf(Boolean.TRUE);
    }

    public final void Content(Composer composer, int i) {
        ComposerImpl composerImpl = (ComposerImpl) composer;
        composerImpl.startRestartGroup(-318043801);
        // Bit 4 marks this instance as changed since the last composition and bit 2 as unchanged,
        // merged with the caller's flags. The second shouldExecute argument is false only when the
        // low two bits are exactly 2, e.g. unchanged with caller flags 0.
        int changed = (composerImpl.changed(this) ? 4 : 2) | i;
        if (composerImpl.shouldExecute(changed & 1, (changed & 3) != 2)) {
            Object rememberedValue = composerImpl.rememberedValue();
            if (rememberedValue == Composers.empty) {
                // The state slot is created once and then returned from the remembered value on
                // later recompositions, so the effect gets the same object each time.
                rememberedValue = ComposeRuntime.mutableStateOf(null);
                composerImpl.updateRememberedValue(rememberedValue);
            }
            MutableState effectState = (MutableState) rememberedValue;
            // The effect only runs while visible or while an animation is pending.
            if (((Boolean) this.isVisible.getValue()).booleanValue() || ((Boolean) this.isAnimating.getValue()).booleanValue()) {
                composerImpl.startReplaceableGroup(-144841960);
                boolean changedEffect = composerImpl.changed(this);
                Object effectLambda = composerImpl.rememberedValue();
                // The effect body is rebuilt whenever this instance changed or nothing was
                // remembered yet.
                if (changedEffect || effectLambda == Composers.empty) {
                    effectLambda = new MultiCaseSuspendLambda(effectState, this, null, 1);
                    composerImpl.updateRememberedValue(effectLambda);
                }
                ComposeRuntime.LaunchedEffect((Function2) effectLambda, composerImpl, this);
                composerImpl.endReplaceableGroup(false);
            } else {
                // An empty group under a different key stands in for the effect branch, so
                // switching branches swaps groups instead of reusing the effect's group.
                composerImpl.startReplaceableGroup(-143455237);
                composerImpl.endReplaceableGroup(false);
            }
        } else {
            composerImpl.skipToGroupEnd();
        }
        ScopeUpdateScope updateScope = composerImpl.endRestartGroup();
        // Registers a restart action carrying the same caller flags, so this Content can be
        // recomposed from its own scope.
        if (updateScope != null) updateScope.block = new RestartLambda(i, 0, this);
    }
}
