/*
 * Writes an info log under the Gartelor.Linking tag, including the link time passed in.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.info

/**
 * Logs that linking completed.
 */
internal object LogLinkCompletedLambda : Function1<String, Unit> {
  override operator fun invoke(linkedAt: String) =
    Gartelor.logger.info(
      tag = "Gartelor.Linking",
      message = "Link completed (linkedAt: $linkedAt)",
    )
}
