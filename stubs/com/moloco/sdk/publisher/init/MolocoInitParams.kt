// Stand-in for Moloco's init parameters (com.moloco.sdk.publisher.init.MolocoInitParams, SDK 4.13.0).
package com.moloco.sdk.publisher.init

import android.content.Context
import com.moloco.sdk.publisher.MediationInfo

class MolocoInitParams(val appContext: Context, val appKey: String, val mediationInfo: MediationInfo?)
