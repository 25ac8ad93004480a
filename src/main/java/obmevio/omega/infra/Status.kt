/*
 * Enumerates three status values, with no data or behavior attached.
 */
package obmevio.omega.infra

enum class Status {
    RUNNING, SUCCESS, FAILED
}
