/*
 * Accepts any response node and returns null, so no value passes on to the next step.
 */
package obmevio.omega.tv

import com.fasterxml.jackson.databind.JsonNode

import obmevio.omega.functions.Processor

internal object ClickAnswerNodeProcessor :
    Processor<JsonNode, Void> {
    @Throws(Exception::class)
    override fun process(node: JsonNode): Void? {
        return null
    }
}
