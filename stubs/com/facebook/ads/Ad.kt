// Stand-in for Meta Audience Network's ad type (com.facebook.ads.Ad, SDK 6.22.0).
package com.facebook.ads

interface Ad {
    val placementId: String
}
