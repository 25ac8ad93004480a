/*
 * Ignores the response node and returns null, so nothing flows to later steps.
 */
package obmevio.omega.tv

import com.fasterxml.jackson.databind.JsonNode

import obmevio.omega.functions.Processor

internal object ClickLockNodeProcessor :
    Processor<JsonNode, Void> {
    @Throws(Exception::class)
    override fun process(node: JsonNode): Void? {
        return null
    }
}
