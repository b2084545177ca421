/*
 * The public result of an update check and the strategies a check can use. Calling updateBundle
 * stages or commits the selected release and returns whether it was committed.
 */
package com.dordaren

class DordaRenUpdate(
  val id: String,
  val releaseId: String?,
  val status: DordaRenUpdateStatus,
  val shouldForceUpdate: Boolean,
  val message: String?,
  val rolloutCohortCount: Int,
  val targetCohorts: List<String>,
  val releaseLabel: Long? = null,
  val transitionKind: String,
  val usesBuiltIn: Boolean,
  val targetKey: String,
  val updateBundle: suspend (((Double) -> Unit)?) -> Boolean,
)

enum class DordaRenUpdateStatus { UPDATE, ROLLBACK }

enum class ReleaseStrategy { APP_VERSION, FINGERPRINT }

// value is the stable string kept in the recovery config and sent in events.
enum class DordaRenUpdateStrategy(val value: String, val releaseStrategy: ReleaseStrategy) {
  APP_VERSION("appVersion", ReleaseStrategy.APP_VERSION),
  FINGERPRINT("fingerprint", ReleaseStrategy.FINGERPRINT),
}
