// Stand-in for Mintegral's native campaign (com.mbridge.msdk.out.Campaign, SDK 17.1.81): the assets the
// stand-in native handler fills from its bid token. No network traffic.
package com.mbridge.msdk.out;

public class Campaign {
    private final String appName;
    private final String appDesc;
    private final String adCall;
    private final double rating;
    private final String imageUrl;
    private final String iconUrl;
    private final int videoLength;

    public Campaign(String appName, String appDesc, String adCall, double rating, String imageUrl, String iconUrl, int videoLength) {
        this.appName = appName;
        this.appDesc = appDesc;
        this.adCall = adCall;
        this.rating = rating;
        this.imageUrl = imageUrl;
        this.iconUrl = iconUrl;
        this.videoLength = videoLength;
    }

    public String getAppName() { return appName; }
    public String getAppDesc() { return appDesc; }
    public String getAdCall() { return adCall; }
    public double getRating() { return rating; }
    public String getImageUrl() { return imageUrl; }
    public String getIconUrl() { return iconUrl; }
    public int getVideoLength() { return videoLength; }
}
