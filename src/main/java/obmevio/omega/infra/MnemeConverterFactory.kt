/*
 * Supplies Retrofit with Jackson converters that write request bodies as JSON bytes and read
 * response bodies into a JsonNode tree, with one ObjectMapper shared by both per factory.
 */
package obmevio.omega.infra

import com.fasterxml.jackson.databind.ObjectMapper
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

class MnemeConverterFactory : Converter.Factory() {
    private val mapper = ObjectMapper()

    companion object {
        fun create(): MnemeConverterFactory {
            return MnemeConverterFactory()
        }
    }

    /**
     * Ignores the declared type and annotations, so every response of a Retrofit instance built
     * with this factory is read as a JsonNode.
     */
    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
        return ResponseBodyConverter(mapper)
    }

    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<Annotation>, methodAnnotations: Array<Annotation>, retrofit: Retrofit): Converter<*, RequestBody>? {
        return RequestBodyConverter<Any>(mapper)
    }
}
