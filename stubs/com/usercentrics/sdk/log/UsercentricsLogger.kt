// Stand-in for the consent SDK's logger: writes to Android's log under the tag "Usercentrics".
package com.usercentrics.sdk.log

import android.util.Log

open class UsercentricsLogger {
    open fun debug(message: String) {
        Log.d("Usercentrics", message)
    }
}
