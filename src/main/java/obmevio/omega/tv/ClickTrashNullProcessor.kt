/*
 * Ignores the JSON node it receives and always returns null, giving no result.
 */
package obmevio.omega.tv

import com.fasterxml.jackson.databind.JsonNode
import obmevio.omega.functions.Processor

private
object ClickTrashNullProcessor : Processor<JsonNode, Void?> {
    override fun process(node: JsonNode?): Void? {
        return null
    }
}
