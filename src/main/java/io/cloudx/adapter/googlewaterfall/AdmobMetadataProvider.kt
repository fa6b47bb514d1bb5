package io.cloudx.adapter.googlewaterfall

/**
 * Adapter version and the AdMob Ads SDK version it is built against.
 */
internal const val AdapterVersion = "1.5.0.0"
/**
 * AdapterVersion begins with this SDK version, followed by one adapter-specific part.
 */
internal const val AdmobAdsSdkVersion = "1.5.0"
