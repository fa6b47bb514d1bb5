/*
 * Value object of five boolean flags covering advertising IDs, vendor IDs, and the AppsFlyer,
 * Adjust and Tenjin IDs. Serialization goes through OpportunisticIdCollectionSerializer, reached
 * through the Companion field. Equality and hashing compare all five flags, so two instances with
 * the same settings are interchangeable.
 */
package co.gartelor.internal;

import kotlinx.serialization.Serializable;

@Serializable(with = OpportunisticIdCollectionSerializer.class)
public final class OpportunisticIdCollection {
    public static final OpportunisticIdsCompanion Companion = new OpportunisticIdsCompanion();

    /**
     * Defaults: advertising and vendor IDs on, the three attribution-SDK IDs off.
     */
    public OpportunisticIdCollection() {
        this(true, true, false, false, false);
    }

    /**
     * Parameters use the short names afid, adid and tjid that toString prints, mapped to the
     * longer field names below.
     */
    public OpportunisticIdCollection(boolean advertisingIds, boolean vendorIds, boolean afid, boolean adid, boolean tjid) {
        this.advertisingIds = advertisingIds;
        this.vendorIds = vendorIds;
        this.appsFlyerId = afid;
        this.adjustId = adid;
        this.tenjinId = tjid;
    }

    public final boolean advertisingIds;

    public final boolean vendorIds;

    public final boolean appsFlyerId;

    public final boolean adjustId;

    public final boolean tenjinId;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OpportunisticIdCollection)) {
            return false;
        }
        OpportunisticIdCollection other = (OpportunisticIdCollection) o;
        return advertisingIds == other.advertisingIds
                && vendorIds == other.vendorIds
                && appsFlyerId == other.appsFlyerId
                && adjustId == other.adjustId
                && tenjinId == other.tenjinId;
    }

    @Override
    public int hashCode() {
        // Folds the flags in field order with the usual 31 multiplier, so swapping two differing
        // flags generally changes the hash.
        int result = Boolean.hashCode(advertisingIds);
        result = result * 31 + Boolean.hashCode(vendorIds);
        result = result * 31 + Boolean.hashCode(appsFlyerId);
        result = result * 31 + Boolean.hashCode(adjustId);
        result = result * 31 + Boolean.hashCode(tenjinId);
        return result;
    }

    @Override
    public String toString() {
        // Prints the short labels afid, adid and tjid as in the constructor, not the field names.
        return "OpportunisticIdCollection(advertisingIds=" + advertisingIds + ", vendorIds=" + vendorIds
                + ", afid=" + appsFlyerId + ", adid=" + adjustId + ", tjid=" + tenjinId + ")";
    }
}
