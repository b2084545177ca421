/*
 * One HTTP request of the update check and its answer, the transport that runs it, and the OkHttp
 * transport the app uses. resource names the request kind ("catalog" or "artifact").
 */
package com.dordaren

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal interface UpdateCheckTransport {
  suspend fun execute(request: UpdateCheckRequest): UpdateCheckResponse
}

internal class UpdateCheckRequest(
  val url: String,
  val headers: Map<String, String>,
  val timeoutMillis: Long,
  val resource: String,
)

internal class UpdateCheckResponse(
  val status: Int,
  message: String,
  headers: Map<String, String>,
  val body: String?,
)

internal class OkHttpUpdateCheckTransport : UpdateCheckTransport {
  private val client = OkHttpClient()

  override suspend fun execute(request: UpdateCheckRequest): UpdateCheckResponse = withContext(Dispatchers.IO) {
    val call = client.newBuilder().callTimeout(request.timeoutMillis, TimeUnit.MILLISECONDS).build()
      .newCall(Request.Builder().url(request.url).apply { request.headers.forEach { (k, v) -> header(k, v) } }.build())
    call.execute().use { response ->
      UpdateCheckResponse(
        response.code,
        "",
        emptyMap(),
        response.body?.string(),
      )
    }
  }
}
