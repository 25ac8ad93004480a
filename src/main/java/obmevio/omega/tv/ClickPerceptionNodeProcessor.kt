/*
 * Stores the response node in the shared holder only when it has an ask field, for
 * ClickPerceptionConsumer to read afterwards; always returns null.
 */
package obmevio.omega.tv

import com.fasterxml.jackson.databind.JsonNode

import obmevio.omega.functions.Processor
import obmevio.omega.utils.Holder

internal class ClickPerceptionNodeProcessor(
    private val questions: Holder<JsonNode>
) : Processor<JsonNode, Void> {
    @Throws(Exception::class)
    override fun process(node: JsonNode): Void? {
        if (node.has("ask")) {
            questions.obj(node)
        }
        return null
    }
}
