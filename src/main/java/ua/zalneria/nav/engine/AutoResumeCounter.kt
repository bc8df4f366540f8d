/*
 * Counts resume attempts per key, and bad attempts separately. plan() passes the bad count to
 * autoResumeAllowed and the attempt count to autoResumeDelayMs. The instance lock serializes all
 * three methods.
 */
package ua.zalneria.nav.engine

class AutoResumeCounter {
  private val attempts = HashMap<String, Int>()
  private val onBad = HashMap<String, Int>()

  @Synchronized
  fun note(key: String, bad: Boolean) {
    attempts[key] = (attempts[key] ?: 0) + 1
    if (bad) onBad[key] = (onBad[key] ?: 0) + 1
  }

  @Synchronized
  fun plan(key: String, bad: Boolean): Long? {
    if (!autoResumeAllowed(bad, onBad[key] ?: 0)) return null
    return autoResumeDelayMs(attempts[key] ?: 0)
  }

  @Synchronized
  fun reset(key: String) {
    attempts.remove(key)
    onBad.remove(key)
  }
}
