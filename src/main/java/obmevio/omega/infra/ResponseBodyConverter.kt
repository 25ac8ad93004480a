/*
 * Parses each response body into a Jackson JsonNode tree.
 */
package obmevio.omega.infra

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import okhttp3.ResponseBody
import retrofit2.Converter

class ResponseBodyConverter internal constructor(val adapter: ObjectMapper)
    : Converter<ResponseBody, JsonNode> {

    override fun convert(value: ResponseBody): JsonNode? {
        // use closes the body even when readTree throws.
        return value.use {
            adapter.readTree(it.byteStream())
        }
    }
}
