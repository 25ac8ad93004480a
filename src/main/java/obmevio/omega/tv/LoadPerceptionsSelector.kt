/*
 * Narrows a response to its inside field. When that field is absent, path gives a missing node
 * rather than null, which LoadPerceptionsConsumer rejects as non-array.
 */
package obmevio.omega.tv

import com.fasterxml.jackson.databind.JsonNode

import obmevio.omega.functions.Processor

internal object LoadPerceptionsSelector : Processor<JsonNode, JsonNode> {
    @Throws(Exception::class)
    override fun process(node: JsonNode): JsonNode {
        return node.path("inside")
    }
}
