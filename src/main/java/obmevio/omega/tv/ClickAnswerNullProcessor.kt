/*
 * Ignores whatever JSON node it is given and always returns null, so the response produces no
 * result.
 */
package obmevio.omega.tv

import com.fasterxml.jackson.databind.JsonNode
import obmevio.omega.functions.Processor

private
object ClickAnswerNullProcessor : Processor<JsonNode, Void?> {
    override fun process(node: JsonNode?): Void? {
        // nothing to do
        return null
    }
}
