// Stand-in for Mintegral's media view listener (com.mbridge.msdk.out.OnMBMediaViewListener, SDK 17.1.81).
package com.mbridge.msdk.out;

public interface OnMBMediaViewListener {
    void onEnterFullscreen();
    void onExitFullscreen();
    void onStartRedirection(Campaign campaign, String url);
    void onFinishRedirection(Campaign campaign, String url);
    void onRedirectionFailed(Campaign campaign, String url);
    void onVideoAdClicked(Campaign campaign);
    void onVideoStart();
}
