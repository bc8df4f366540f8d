package app.work

import androidx.work.impl.WorkDatabase

/**
 * Holds a WorkDatabase reference, exposed as the read-only workDatabase property.
 */
class WorkDatabaseHolder(val workDatabase: WorkDatabase, kind: Int)
