/*
 * Each call builds a new SuspendRunner around owner.requestFactoryLazy's value.
 */
package co.gartelor.internal

internal class RewardHubClientFactory(private val owner: SdkComponents) : () -> SuspendRunner {
    override fun invoke() = SuspendRunner(owner.requestFactoryLazy.value)
}
