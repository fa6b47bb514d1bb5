// Stand-in for Mintegral's SDK (com.mbridge.msdk, SDK 17.1.81), an ad service that no registry here serves.
package com.mbridge.msdk.newinterstitial.out;

import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

public interface NewInterstitialListener {
    void onLoadCampaignSuccess(MBridgeIds ids);
    void onResourceLoadSuccess(MBridgeIds ids);
    void onResourceLoadFail(MBridgeIds ids, String errorMsg);
    void onAdShow(MBridgeIds ids);
    void onShowFail(MBridgeIds ids, String errorMsg);
    void onAdClicked(MBridgeIds ids);
    void onAdClose(MBridgeIds ids, RewardInfo rewardInfo);
    void onVideoComplete(MBridgeIds ids);
    void onAdCloseWithNIReward(MBridgeIds ids, RewardInfo rewardInfo);
    void onEndcardShow(MBridgeIds ids);
}
