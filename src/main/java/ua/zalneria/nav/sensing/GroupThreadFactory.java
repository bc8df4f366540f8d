/*
 * Thread factory that leaves the creation of every thread to GroupLink.newThread with the given
 * runnable.
 */
package ua.zalneria.nav.sensing;

import java.util.concurrent.ThreadFactory;

public final class GroupThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return GroupLink.newThread(runnable);
    }
}
