/*
 * Serializes any outgoing body with Jackson into JSON bytes and wraps them as an OkHttp request
 * body.
 */
package obmevio.omega.infra

import com.fasterxml.jackson.databind.ObjectMapper
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Converter

class RequestBodyConverter<T> internal constructor(val adapter: ObjectMapper)
    : Converter<T, RequestBody> {
    /**
     * Parsed once per converter and reused as the content type of every body it builds.
     */
    private val mediaType = "application/json; charset=UTF-8".toMediaTypeOrNull()

    override fun convert(value: T): RequestBody {
        val bytes: ByteArray = adapter.writeValueAsBytes(value)
        return bytes.toRequestBody(mediaType, 0, bytes.size)
    }
}
