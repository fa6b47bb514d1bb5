/*
 * Abstract type exposing a string value and serialized through LinkAvailabilityResponseSerializer;
 * its Companion is created once when the class loads.
 */
package co.gartelor.internal;

import kotlinx.serialization.Serializable;

@Serializable(with = LinkAvailabilityResponseSerializer.class)
public abstract class SerializableToken {
    public static final SerializableTokenCompanion Companion;

    public abstract String getValue();

    static {
        Companion = new SerializableTokenCompanion();
    }
}
