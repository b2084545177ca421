/*
 * Describes why an update step failed, in the terms onUpdateError events and install reports use,
 * and the exceptions the update check and the native staging throw.
 */
package com.dordaren

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class UpdateFailure(
  val stage: UpdateFailureStage,
  val reason: UpdateFailureReason,
  val status: Int? = null,
  val resource: UpdateFailureResource,
  val transport: UpdateFailureTransport? = null,
) {
  fun toUserInfo(): Map<String, Any?> = buildMap {
    put("stage", stage.name)
    put("reason", reason.name)
    put("resource", resource.name)
    status?.let { put("status", it) }
    transport?.let { put("transport", it.name) }
  }

  companion object {
    // A timeout or a cancelled call says what happened itself; otherwise the network the device is
    // on tells the failure apart.
    fun transportOf(error: IOException, current: () -> UpdateFailureTransport?): UpdateFailureTransport? =
      when {
        // OkHttp's callTimeout throws InterruptedIOException("timeout").
        error is SocketTimeoutException || error.message == "timeout" -> UpdateFailureTransport.TIMEOUT
        error is InterruptedIOException || error.message == "Canceled" -> UpdateFailureTransport.CANCELLED
        error is UnknownHostException -> current() ?: UpdateFailureTransport.OFFLINE
        else -> current()
      }
  }
}

enum class UpdateFailureStage { CHECK, DOWNLOAD }

enum class UpdateFailureReason { SIGNATURE, HASH_MISMATCH, PATCH, EXTRACT, HTTP, NETWORK, STORAGE, INVALID_RESPONSE, UNKNOWN }

enum class UpdateFailureResource { CATALOG, ARTIFACT }

enum class UpdateFailureTransport { CANCELLED, TIMEOUT, OFFLINE, WIFI, CELLULAR, ETHERNET, OTHER }

class DordaRenException(val failure: UpdateFailure, message: String, cause: Throwable? = null) :
  Exception(message, cause)

class StaleReleaseCatalogException : Exception("The release catalog changed since the check")

class StaleReleaseSelectionException : Exception("The release selection was superseded")

class InvalidUpdateResponseException(message: String) : Exception(message)

class UpdateHttpException(val status: Int) : IOException("HTTP $status")
