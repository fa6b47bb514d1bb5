// Stand-in for Mintegral's SDK (com.mbridge.msdk, SDK 17.1.81), an ad service that no registry here serves.
package com.mbridge.msdk.out;

public interface RewardVideoListener {
    void onLoadSuccess(MBridgeIds ids);
    void onVideoLoadSuccess(MBridgeIds ids);
    void onVideoLoadFail(MBridgeIds ids, String errorMsg);
    void onAdShow(MBridgeIds ids);
    void onShowFail(MBridgeIds ids, String errorMsg);
    void onVideoAdClicked(MBridgeIds ids);
    void onAdClose(MBridgeIds ids, RewardInfo rewardInfo);
    void onVideoComplete(MBridgeIds ids);
    void onEndcardShow(MBridgeIds ids);
}
