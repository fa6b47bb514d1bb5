// Stand-in for InMobi's ad metadata (com.inmobi.ads.AdMetaInfo, InMobi Ads SDK 11.5.0).
package com.inmobi.ads

class AdMetaInfo(val creativeID: String?)
