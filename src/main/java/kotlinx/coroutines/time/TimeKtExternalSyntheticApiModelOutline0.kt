/*
 * Static helpers, most of which wrap one JDK constructor or a cache lookup so callers can reach
 * them as plain static calls; they keep no shared state and can be called in any order.
 */
package kotlinx.coroutines.time

import java.util.StringJoiner
import java.util.concurrent.CompletableFuture

import javax.net.ssl.SNIHostName

import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

class TimeKtExternalSyntheticApiModelOutline0 {
    companion object {
        @JvmStatic
        fun getCached(cache: `ClassValueCtorCache$cache$1`, cls: Class<*>): Any? {
            // Returns whatever the cache's get yields for this class, nullable here.
            return cache.get(cls)
        }

        @JvmStatic
        fun newStringJoiner(delimiter: CharSequence, prefix: CharSequence, suffix: CharSequence): StringJoiner {
            return StringJoiner(delimiter, prefix, suffix)
        }

        @JvmStatic
        fun newCompletableFuture(): CompletableFuture<Any?> {
            // The future starts incomplete until someone completes it.
            return CompletableFuture()
        }

        @JvmStatic
        fun newSniHostName(hostname: String): SNIHostName {
            // The JDK constructor throws IllegalArgumentException for a malformed hostname.
            return SNIHostName(hostname)
        }

        @JvmStatic
        fun noOp() {
        }
    }
}
