/*
 * Holds a single generate flag and is serialized through AlIDConfigSerializer. Equality, hashing
 * and the string form all depend on that flag alone.
 */
package co.gartelor.internal;

import kotlinx.serialization.Serializable;

@Serializable(with = AlIDConfigSerializer.class)
public final class AlIDConfig {
    public static final AlIDConfigCompanion Companion;

    public final boolean generate;

    public AlIDConfig() {
        // The no-argument form defaults generate to false.
        this(false);
    }

    static {
        // Companion exposes serializer() for this type and is assigned once, when the class loads.
        Companion = new AlIDConfigCompanion();
    }

    public AlIDConfig(boolean generate) {
        this.generate = generate;
    }

    public String toString() {
        return "AlIDConfig(generate=" + this.generate + ")";
    }

    public int hashCode() {
        return Boolean.hashCode(this.generate);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AlIDConfig)) {
            return false;
        }
        AlIDConfig alIDConfig = (AlIDConfig) other;
        if (this.generate != alIDConfig.generate) {
            return false;
        }
        return true;
    }
}
