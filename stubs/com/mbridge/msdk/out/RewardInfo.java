// Stand-in for Mintegral's SDK (com.mbridge.msdk, SDK 17.1.81), an ad service that no registry here serves.
// What a closed rewarded ad reports: whether the view was complete.
package com.mbridge.msdk.out;

public class RewardInfo {
    private final boolean completeView;

    public RewardInfo(boolean completeView) { this.completeView = completeView; }

    public boolean isCompleteView() { return completeView; }
}
