/*
 * Returns the "inside" child of a response node; when that field is absent, Jackson's path gives a
 * missing node rather than null.
 */
package obmevio.omega.tv

import com.fasterxml.jackson.databind.JsonNode
import obmevio.omega.functions.Processor

private
object LoadPerceptionsInsideProcessor : Processor<JsonNode, JsonNode> {

    override fun process(node: JsonNode?): JsonNode {
        return node!!.path("inside")
    }
}
