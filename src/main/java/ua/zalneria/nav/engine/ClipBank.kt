package ua.zalneria.nav.engine

import java.util.concurrent.ConcurrentHashMap

/**
 * Voice clip bank: a clip is loaded through [load] on first use and cached.
 * A missing clip or one whose sample rate differs from [rate] gives null.
 */
class ClipBank(
  private val dir: String,
  val keys: Set<String>,
  val rate: Int,
  private val load: (relPath: String) -> Pair<ShortArray, Int>?,
) {
  private val cache = ConcurrentHashMap<String, ShortArray>()

  fun get(id: String): ShortArray? {
    // Cached ids are served even when not in keys, since put may add any id.
    cache[id]?.let { return it }
    if (id !in keys) return null
    val (pcm, sr) = load("$dir/$id.ogg") ?: return null
    // Clips at the wrong rate are not cached, so every get loads them again.
    if (sr != rate) return null
    // Concurrent gets may both load the same clip; the last write wins.
    cache[id] = pcm
    return pcm
  }

  val loaded: Int
    get() = cache.size

  /** Loads clips in [prefetchOrder] order while [go] returns true. */
  fun prefetch(go: () -> Boolean) {
    for (id in prefetchOrder(keys)) {
      // Checked before each load, so stopping never interrupts one midway.
      if (!go()) return
      get(id)
    }
  }

  /** Stores already decoded PCM for [id]. */
  fun put(id: String, pcm: ShortArray) { cache[id] = pcm }
}
