/*
 * Ignores the response node and returns null, so nothing flows onward.
 */
package obmevio.omega.tv

import com.fasterxml.jackson.databind.JsonNode

import obmevio.omega.functions.Processor

internal object ClickTrashNodeProcessor :
    Processor<JsonNode, Void> {
    @Throws(Exception::class)
    override fun process(node: JsonNode): Void? {
        return null
    }
}
