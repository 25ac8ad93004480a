/*
 * Wraps one shared Jackson ObjectMapper to create, serialize and parse tree nodes, passing null
 * through in both directions.
 */
package obmevio.omega

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode

import java.io.IOException

object Json {

    val mapper = ObjectMapper()

    fun objectNode(): ObjectNode {
        return mapper.createObjectNode()
    }

    fun arrayNode(): ArrayNode {
        return mapper.createArrayNode()
    }

    fun serialize(node: JsonNode?): String? {
        if (node == null) return null
        return node.toString()
    }

    /**
     * Malformed text throws IOException.
     */
    @Throws(IOException::class)
    fun unserialize(data: String?): JsonNode? {
        if (data == null) return null
        return mapper.readTree(data)
    }

    /**
     * A missing ID field yields an empty string.
     */
    fun id(node: JsonNode): String {
        return node.path("ID").asText()
    }


}
