package io.cloudx.adapter.googlecommon

/** The winning source and identifiers of a Google response; every field may be absent. */
interface LoadedAdResponse {
    val winnerSourceName: String?
    val winnerInstanceName: String?
    val mediationGroupName: String?
    val creativeId: String?
    val responseId: String?
    val adUnitId: String?
}

/** Why a Google load failed, as far as the prefetch cache cares. */
enum class LoadErrorKind { APP_ID_MISSING, INVALID_REQUEST, OTHER }

/** Results of one [WaterfallAdLoader.load], naming the loader that produced them. */
interface AdLoadCallbacks<in T> {
    fun onLoaded(loader: WaterfallAdLoader<*>, ad: T, response: LoadedAdResponse)
    fun onFailed(loader: WaterfallAdLoader<*>, kind: LoadErrorKind, response: LoadedAdResponse)
}

/**
 * Loads one ad of a placement. [detachForServe] hands the loaded ad over (the loader then ignores
 * late callbacks and leaves the ad to its new owner); [destroy] releases what it still holds.
 */
interface WaterfallAdLoader<T> {
    fun load(callbacks: AdLoadCallbacks<T>)
    fun detachForServe()
    fun pause()
    fun resume()
    fun destroy()
}
