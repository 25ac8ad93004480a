/*
 * Declares a Retrofit interface whose one call posts a JSON object to a path built from an api
 * segment and a name, and builds it. Both factories give the same setup, with the shared HTTP
 * client and the Jackson converter factory attached, differing only in the base URL.
 */
package obmevio.omega.infra

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import obmevio.omega.sebebe.ConnectorHttp
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface MnemeApi {
    /**
     * {api}/{name}.json
     */
    @POST("/{api}/{name}.json")
    fun call(
        @Path("api") api: String,
        @Path("name") name: String,
        @Body body: ObjectNode): Call<JsonNode>

    companion object {
        private const val BASE_URL = "https://notes-service.example/"

        fun create(): MnemeApi {
            // The !! expects the constant to parse as a URL; if it did not, this line would throw.
            return create(BASE_URL.toHttpUrlOrNull()!!)
        }

        fun create(httpUrl: HttpUrl): MnemeApi {
            return Retrofit.Builder()
                .baseUrl(httpUrl)
                .client(ConnectorHttp.client)
                .addConverterFactory(MnemeConverterFactory.create())
                .build()
                .create(MnemeApi::class.java)
        }
    }
}
