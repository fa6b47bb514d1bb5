// Stand-in for Mintegral's SDK (com.mbridge.msdk, SDK 17.1.81), an ad service that no registry here serves.
// The ids that each callback names.
package com.mbridge.msdk.out;

public class MBridgeIds {
    private final String placementId;
    private final String unitId;
    private final String bidToken;

    public MBridgeIds(String placementId, String unitId, String bidToken) {
        this.placementId = placementId;
        this.unitId = unitId;
        this.bidToken = bidToken;
    }

    public String getPlacementId() { return placementId; }
    public String getUnitId() { return unitId; }
    public String getBidToken() { return bidToken; }
}
