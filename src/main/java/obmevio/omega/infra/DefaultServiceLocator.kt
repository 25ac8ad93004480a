/*
 * Supplies shared executors and builds a new InMemoryRepository on each repository() call, sharing
 * one lazily created MnemeApi.
 */
package obmevio.omega.infra

import java.util.concurrent.Executors

import obmevio.omega.Application

class DefaultServiceLocator(val app: Application) : ServiceLocator {
    private val api : MnemeApi by lazy { MnemeApi.create() }
    override val diskExecutor = Executors.newSingleThreadExecutor()!!
    override val netExecutor = Executors.newFixedThreadPool(5)!!
    override fun repository() =
        InMemoryRepository(api, netExecutor)
}
