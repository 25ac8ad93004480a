/*
 * Puts a response node into the shared holder only when the node has an "ask" field, so a later
 * step can read it. It always returns null, and a null node throws.
 */
package obmevio.omega.tv

import com.fasterxml.jackson.databind.JsonNode
import obmevio.omega.functions.Processor
import obmevio.omega.utils.Holder

internal class ClickHideQuestionProcessor(private val questions: Holder<JsonNode>) : Processor<JsonNode, Void?> {
    override fun process(node: JsonNode?): Void? {
        if (node!!.has("ask")) {
            questions.obj(node)
        }
        return null
    }
}
