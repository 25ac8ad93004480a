/*
 * Holds one processed page: pooled items by id, final list and next-page key.
 */
package obmevio.omega.infra

import obmevio.omega.model.Mem

class ResponseData(val pool: Map<String, Mem> = emptyMap(), val list: List<Mem> = emptyList(), val after: String? = null)
