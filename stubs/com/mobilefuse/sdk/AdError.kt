// Stand-in for MobileFuse's ad errors (com.mobilefuse.sdk.AdError, SDK 1.12.0).
package com.mobilefuse.sdk

enum class AdError { AD_ALREADY_LOADED, AD_LOAD_ERROR, AD_ALREADY_RENDERED, AD_RUNTIME_ERROR }
