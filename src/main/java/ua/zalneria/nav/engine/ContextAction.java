/*
 * Runs one of three static actions, chosen by an integer tag, so a single Runnable class can carry
 * different work. The tag and the argument are fixed at construction and read once when run() is
 * called.
 */
package ua.zalneria.nav.engine;

import android.content.Context;
import android.content.SharedPreferences;

public final class ContextAction implements Runnable {
    public final int kind;
    public final Object arg;

    public ContextAction(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object arg = this.arg;
        // The tag decides how arg is cast. 0 needs a VoiceGuide.Session, 1 needs a Context, and
        // every other value needs SharedPreferences. An argument of the wrong type throws
        // ClassCastException here, inside run(), not when the action is built.
        switch (kind) {
            case 0:
                VoiceGuide.Session.runSessionLoop((VoiceGuide.Session) arg);
                break;
            case 1:
                RegionDownload.showBusyToast((Context) arg);
                break;
            default:
                WifiShare.applyPrefs((SharedPreferences) arg);
                break;
        }
    }
}
