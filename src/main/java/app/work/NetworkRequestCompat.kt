/*
 * Wraps a nullable NetworkRequest with value equality: two wrappers are equal when their wrapped
 * requests are equal, including both null, and a null request hashes to 0.
 */
package app.work

import android.net.NetworkRequest
import app.workcore.WorkLogger

class NetworkRequestCompat(val wrapped: NetworkRequest?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NetworkRequestCompat) return false
        if (wrapped != other.wrapped) return false
        return true
    }

    override fun hashCode(): Int = wrapped?.hashCode() ?: 0

    override fun toString(): String = "NetworkRequestCompat(wrapped=$wrapped)"

    companion object {
        val tag: String = WorkLogger.tagWithPrefix("NetworkRequestCompat")
    }
}
