// Stand-in for Meta Audience Network's error (com.facebook.ads.AdError, SDK 6.22.0): code and message.
package com.facebook.ads

class AdError(val errorCode: Int, val errorMessage: String) {
    companion object {
        const val NO_FILL_ERROR_CODE = 1001
        const val INTERNAL_ERROR_CODE = 2001
    }
}
