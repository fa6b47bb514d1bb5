/*
 * Builds the link-account config request path from the manager's client ID, device ID, platform
 * and feature values, then sends it through the manager's HTTP requester with a JSON decoder.
 */
package co.gartelor.internal

import java.net.URLEncoder

/**
 * Requests the link-account configuration for this integration.
 */
internal class BuildLinkConfigLambda(
  private val owner: LinkingStrategyManager,
) : suspend () -> Any? {
  override suspend fun invoke(): Any? {
    val encodedClientId = URLEncoder.encode(owner.clientId, "UTF-8")
    val encodedDeviceId = owner.deviceId
    val platform = URLEncoder.encode("android", "UTF-8")
    // Sorting makes the order fixed, so values b and a give "a,b". An empty set leaves the
    // parameter out entirely.
    val disabledFeatures =
      owner.features.map { it.value }.sorted().joinToString(",")
    val disabledFeaturesSection =
      if (disabledFeatures.isEmpty()) "" else "&disabledFeatures=$disabledFeatures"
    val path =
      "/link-account/config?integrationKey=$encodedClientId&bundle=$encodedDeviceId&platform=$platform$disabledFeaturesSection"
    return owner.httpRequester.request(owner.baseUrl, path, 1, null, null, DecodeJsonLambda)
  }
}
