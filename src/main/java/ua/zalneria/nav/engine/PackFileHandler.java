/*
 * Adapts four RegionDownload checks on a pack file to the single-argument InBuiltinCheck
 * interface. The target File is bound at construction, and each invoke call supplies the PackFile.
 * The kind tag picks which check runs.
 */
package ua.zalneria.nav.engine;

import java.io.File;

import functions.InBuiltinCheck;

public final class PackFileHandler implements InBuiltinCheck {
    public final int kind;
    public final File target;

    /**
     * The parameters come as (file, kind), while the fields are declared in the opposite order.
     */
    public PackFileHandler(File file, int kind) {
        this.kind = kind;
        this.target = file;
    }

    @Override
    public final Object invoke(Object arg) {
        int kind = this.kind;
        File file = this.target;
        // The argument must be a PackFile or null; any other type throws ClassCastException. Kind
        // 3 and every value above 2 fall through to isVerifiedKept.
        PackFile pack = (PackFile) arg;
        switch (kind) {
            case 0:
                return RegionDownload.partBytesHeld(file, pack);
            case 1:
                return RegionDownload.hasVerifiedNew(file, pack);
            case 2:
                return RegionDownload.partLength(file, pack);
            default:
                return RegionDownload.isVerifiedKept(file, pack);
        }
    }
}
