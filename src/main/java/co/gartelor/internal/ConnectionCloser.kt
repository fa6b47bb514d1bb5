/*
 * Failure callback that ignores the Throwable and asks the owning NetworkClient to schedule
 * closing its held connection.
 */
package co.gartelor.internal

internal class ConnectionCloser(private val owner: co.gartelor.internal.NetworkClient, private val connection: java.net.HttpURLConnection) : ((kotlin.Throwable?) -> kotlin.Unit) {
    override fun invoke(critical: kotlin.Throwable?) {
        owner.scheduleDisconnect(connection)
    }

}
