/*
 * What ReleaseSelector decides: the release that should run, and why a move from the active
 * selection is or is not allowed.
 */
package com.dordaren

internal class DesiredRelease(
  val kind: SelectionKind,
  val releaseId: String?,
  val bundleId: String,
  val release: ReleaseCatalogDescriptor?,
  val status: DesiredReleaseStatus,
  val shouldForceUpdate: Boolean,
)

internal enum class DesiredReleaseStatus { UPDATE, ROLLBACK }

internal enum class SelectionKind { BUILTIN, BUNDLE }

sealed class RunningReleaseId {
  object SameAsActive : RunningReleaseId()

  class Explicit(val releaseId: String?) : RunningReleaseId()
}

internal enum class ReleaseTransitionReason(val authorized: Boolean) {
  FIRST_AUTHENTICATED_SELECTION(true),
  UNSOLICITED_SCOPE(false),
  EMPTY_TARGET_SCOPE(false),
  EXPLICIT_SCOPE_SWITCH(true),
  STALE_GENERATION(false),
  NEWER_POLICY(true),
  CONTEXT_RESELECTION(true),
  BACKWARD_NOT_AUTHORIZED(false),
}
