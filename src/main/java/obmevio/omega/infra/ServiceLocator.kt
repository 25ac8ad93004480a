/*
 * Gives the repository and the disk and network executors through one instance, created on first
 * request and shared across the process.
 */
package obmevio.omega.infra

import android.content.Context
import obmevio.omega.Application
import java.util.concurrent.ExecutorService

interface ServiceLocator {
    fun repository(): InMemoryRepository
    val diskExecutor: ExecutorService
    val netExecutor: ExecutorService

    companion object {
        private val LOCK = Any()
        private var instance: ServiceLocator? = null
        fun instance(context: Context): ServiceLocator {
            // The lock lets only one of several concurrent first calls build the instance; it
            // keeps the application context, and the cast throws if that context is not this app's
            // Application class.
            synchronized(LOCK) {
                if (instance == null) {
                    instance = DefaultServiceLocator(context.applicationContext as Application)
                }

                return instance!!
            }
        }
    }
}
