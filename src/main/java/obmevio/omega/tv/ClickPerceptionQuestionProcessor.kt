/*
 * Stores a response node in the shared holder only if the node contains an "ask" field, leaving
 * the holder untouched otherwise. It always returns null, and a null node throws.
 */
package obmevio.omega.tv

import com.fasterxml.jackson.databind.JsonNode
import obmevio.omega.functions.Processor
import obmevio.omega.utils.Holder

private
class ClickPerceptionQuestionProcessor(
    private val questions: Holder<JsonNode>
) : Processor<JsonNode, Void?> {

    override fun process(node: JsonNode?): Void? {
        if (node!!.has("ask")) {
            questions.obj(node)
        }
        return null
    }
}
