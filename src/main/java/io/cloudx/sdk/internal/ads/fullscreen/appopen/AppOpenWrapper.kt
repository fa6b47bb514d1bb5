package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

/**
 * App Open Ad Wrapper abstraction for App Open Ad instances
 */
internal interface AppOpenWrapper : FullscreenAdWrapper<AppOpenWrapperEvent>
