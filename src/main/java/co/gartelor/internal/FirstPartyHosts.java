/*
 * Holds a fixed read-only set of the two host names listed below.
 */
package co.gartelor.internal;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class FirstPartyHosts {
    public static final Set<String> ALLOWED_HOSTS = SetsKt.setOf("first-party.example", "first-party-alt.example");
}
