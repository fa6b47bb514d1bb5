package io.cloudx.sdk.internal.telemetry

import java.util.ArrayList
import java.util.Collections
import java.util.IdentityHashMap

private const val MAX_CAUSE_CHAIN_DEPTH = 16
private const val MAX_CAUSE_CHAIN_LENGTH = 512

/**
 * Formats the `Throwable.cause` chain as a single `X <- Y <- Z` breadcrumb, each link prefixed with
 * its (fully-qualified) class name. Messages are included only when non-null and not already
 * contained in the previous link's message.
 *
 * Bounded three ways so a cyclic or very long chain stays small: an identity-keyed visited set
 * breaks true cycles (`cause` can reference an ancestor), a depth cap truncates long chains, and
 * the final string is hard-capped at [MAX_CAUSE_CHAIN_LENGTH] chars without splitting a surrogate
 * pair. Returns null when the receiver is null.
 */
fun Throwable?.formatCauseChain(): String? {
    if (this == null) return null
    // Identity-keyed: only a literal re-reference (a true cycle) stops the walk.
    val visited: MutableSet<Throwable> =
        Collections.newSetFromMap(IdentityHashMap())
    val chain = ArrayList<String>()
    var current: Throwable? = this
    var parentMessage: String? = null
    // The walk stops at a null cause, after 16 links, or when visited.add returns false because
    // this exact instance was already seen.
    while (current != null && chain.size < MAX_CAUSE_CHAIN_DEPTH && visited.add(current)) {
        val message = current.message
        val renderedMessage =
            if (message != null && parentMessage?.contains(message) != true) {
                "${current.javaClass.name}: $message"
            } else {
                current.javaClass.name
            }
        chain.add(renderedMessage)
        current = current.cause
        // Stores the raw message even when this link was rendered without it.
        parentMessage = message
    }
    val joined = chain.joinToString(" <- ")
    return if (joined.length <= MAX_CAUSE_CHAIN_LENGTH) {
        joined
    } else {
        // Don't split a surrogate pair - if the cut lands on a high surrogate, drop one more char.
        val cut = if (Character.isHighSurrogate(joined[MAX_CAUSE_CHAIN_LENGTH - 1])) {
            MAX_CAUSE_CHAIN_LENGTH - 1
        } else {
            MAX_CAUSE_CHAIN_LENGTH
        }
        joined.substring(0, cut)
    }
}
