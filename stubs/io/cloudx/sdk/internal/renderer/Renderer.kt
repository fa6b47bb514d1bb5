// Stand-in for the CloudX SDK's renderer, which draws CloudX's own bids (HTML, VAST and native
// creatives). It isn't rebuilt: this plain stand-in lets a load and a show of a CloudX bid run and
// reports them to the adapter listener.
package io.cloudx.sdk.internal.renderer

/** The kind of creative a CloudX bid carries. */
enum class CreativeType { HTML, VAST, NATIVE }
