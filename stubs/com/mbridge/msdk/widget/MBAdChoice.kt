// Stand-in for Mintegral's ad-choices badge (com.mbridge.msdk.widget.MBAdChoice, SDK 17.1.81): a plain
// view that holds its campaign.
package com.mbridge.msdk.widget

import android.content.Context
import android.view.View
import com.mbridge.msdk.out.Campaign

class MBAdChoice(context: Context) : View(context) {
    private var campaign: Campaign? = null

    fun setCampaign(campaign: Campaign) {
        this.campaign = campaign
    }
}
