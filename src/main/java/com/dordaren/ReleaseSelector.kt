/*
 * Decides which release should run and whether moving to a persisted selection is allowed. Cohort
 * strings are normalized first: numeric cohorts 1..1000 get a per-release position and are
 * admitted when it is below the rollout count, while named cohorts pass through target lists or
 * full rollouts. selectDesiredRelease tries catalog releases, then rollback releases, then the
 * built-in fallback, filtering by native key, cohort, crashes and minimum bundle; desiredBundle
 * then decides whether the pick is forced. createSelectionContextHash builds canonical JSON of the
 * selection inputs and hashes it, and authorizeReleaseTransition compares selections by scope,
 * generation and that hash.
 */
package com.dordaren

import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

internal object ReleaseSelector {
  /**
   * Equal to NUMERIC_COHORT_SIZE, so a release with no rollout count is treated as fully rolled
   * out.
   */
  const val DEFAULT_ROLLOUT_COHORT_COUNT = 1_000
  const val NUMERIC_COHORT_SIZE = 1_000
  /**
   * Applies only to named cohorts; numeric cohorts are bounded by parsing instead.
   */
  const val MAX_COHORT_LENGTH = 64

  /**
   * Used with matches(), so the whole string must fit; it needs no upper-case letters because
   * input is lowercased first.
   */
  private val CUSTOM_COHORT_PATTERN = Regex("[a-z0-9-]+")
  private const val SELECTION_KIND_BUILTIN = "BUILTIN"

  fun normalizeCohortValue(cohort: String): String {
    // Locale.ROOT keeps lowercasing independent of the device locale, so the same cohort
    // normalizes identically everywhere.
    val normalized = cohort.trimJsWhitespace().lowercase(Locale.ROOT)
    // Numeric cohorts lose leading zeros: " 007 " becomes "7", while "0" and "1001" stay as
    // written because parsing rejects them.
    return parseNumericCohortValue(normalized)?.toString() ?: normalized
  }

  /**
   * Examples: null gives 1000, -5 gives 0, 250.9 gives 250 and 1500 gives 1000; NaN fails every
   * comparison and floor(NaN).toInt() yields 0.
   */
  fun normalizeRolloutCohortCount(rolloutCohortCount: Double?): Int {
    if (rolloutCohortCount == null) {
      return DEFAULT_ROLLOUT_COHORT_COUNT
    }
    if (rolloutCohortCount <= 0.0) {
      return 0
    }
    if (rolloutCohortCount >= NUMERIC_COHORT_SIZE.toDouble()) {
      return NUMERIC_COHORT_SIZE
    }
    return floor(rolloutCohortCount).toInt()
  }

  /**
   * "Beta-Users" passes as "beta-users"; "42" fails as all digits, and "a_b" fails the pattern.
   */
  fun isCustomCohort(cohort: String): Boolean {
    val normalized = normalizeCohortValue(cohort)
    return normalized.isNotEmpty() &&
      normalized.length <= MAX_COHORT_LENGTH &&
      !isAsciiDigits(normalized) &&
      CUSTOM_COHORT_PATTERN.matches(normalized)
  }

  /**
   * Checks in order: an explicit target match wins even at a count of 0; otherwise a count of 0
   * rejects, a null cohort passes only at full rollout, and a non-numeric cohort always fails
   * here.
   */
  fun isCohortEligibleForUpdate(
    releaseId: String,
    cohort: String?,
    rolloutCohortCount: Double?,
    targetCohorts: List<String>?
  ): Boolean {
    val normalizedCohort = cohort?.let(::normalizeCohortValue)
    val normalizedTargetCohorts = targetCohorts.orEmpty().map(::normalizeCohortValue)
    if (normalizedCohort != null && normalizedCohort in normalizedTargetCohorts) {
      return true
    }

    val normalizedRolloutCohortCount = normalizeRolloutCohortCount(rolloutCohortCount)
    if (normalizedRolloutCohortCount <= 0) {
      return false
    }
    if (normalizedCohort == null) {
      return normalizedRolloutCohortCount >= NUMERIC_COHORT_SIZE
    }

    val numericCohort = parseNumericCohortValue(normalizeCohortValue(normalizedCohort)) ?: return false
    if (normalizedRolloutCohortCount >= NUMERIC_COHORT_SIZE) {
      return true
    }

    // Positions are a permutation of 0..999, so a count of 250 admits exactly 250 cohorts, and
    // raising the count keeps every cohort already admitted.
    val rolloutPosition = getNumericCohortRolloutPosition(releaseId, numericCohort)
    return rolloutPosition < normalizedRolloutCohortCount
  }

  /**
   * Adds one case to the numeric check: a valid named cohort is eligible when the release is
   * rolled out to all 1000 cohorts.
   */
  fun isReleaseEligibleForCohort(
    releaseId: String,
    rolloutCohortCount: Double,
    targetCohorts: List<String>,
    cohort: String?
  ): Boolean {
    val eligibleForNumericRollout = isCohortEligibleForUpdate(
      releaseId = releaseId,
      cohort = cohort,
      rolloutCohortCount = rolloutCohortCount,
      targetCohorts = targetCohorts
    )
    if (eligibleForNumericRollout) {
      return true
    }

    return cohort != null &&
      isCustomCohort(normalizeCohortValue(cohort)) &&
      normalizeRolloutCohortCount(rolloutCohortCount) == NUMERIC_COHORT_SIZE
  }

  fun isReleaseEligibleForCohort(release: ReleaseCatalogDescriptor, cohort: String?): Boolean {
    return isReleaseEligibleForCohort(
      releaseId = release.releaseId,
      rolloutCohortCount = release.rolloutCohortCount.toDouble(),
      targetCohorts = release.targetCohorts,
      cohort = cohort
    )
  }

  /**
   * Keys are written in fixed alphabetical order with a schema version, so equal inputs always
   * give the same digest; renaming a key or changing escaping changes every digest.
   */
  fun createSelectionContextHash(input: ReleaseSelectionContextInput): String {
    // Deduplicating and sorting make the list order-independent, and only the first ten ids in
    // sorted order count toward the digest.
    val crashedBundleIds = input.crashedBundleIds.distinct().sorted().take(10)
    val stringified = buildString {
      append('{')
      append("\"activeBundleId\":")
      appendJsonString(input.activeBundleId)
      append(",\"activeReleaseId\":")
      appendJsonString(input.activeReleaseId)
      append(",\"cohort\":")
      // A null cohort serializes as an empty string, not JSON null, so null and "" hash the same.
      appendJsonString(normalizeCohortValue(input.cohort.orEmpty()))
      append(",\"crashedBundleIds\":[")
      crashedBundleIds.forEachIndexed { index, value ->
        if (index > 0) {
          append(',')
        }
        appendJsonString(value)
      }
      append(']')
      append(",\"minimumReleaseId\":")
      appendJsonString(input.minBundleId)
      append(",\"selectorSchemaVersion\":")
      append(1)
      append(",\"strategy\":")
      appendJsonString(input.strategy.name)
      append(",\"strategyValue\":")
      appendJsonString(input.strategyValue)
      append('}')
    }
    return hashSelectionContext(stringified)
  }

  /**
   * Returns the first match, so catalog order decides ties among eligible releases.
   */
  fun selectDesiredRelease(catalog: ReleaseCatalog, input: ReleaseSelectionInput): DesiredRelease? {
    val crashedBundleIds = input.crashedBundleIds.toHashSet()
    val activeReleaseId = input.activeReleaseId
    val builtInActive = input.currentBundleId == input.builtInBundleId
    // Only an Explicit runtime id overrides the active release id; that value is used solely for
    // the forced-update decision.
    val runningReleaseId = when (val runtime = input.runningReleaseId) {
      is RunningReleaseId.Explicit -> runtime.releaseId
      else -> activeReleaseId
    }
    val releases = catalog.releases.filter { it.runsOnNativeCompatibilityKey(input) }
    val rollbackReleases = catalog.rollbackReleases.filter { it.runsOnNativeCompatibilityKey(input) }

    for (release in releases) {
      if (!isReleaseEligibleForCohort(release, input.cohort)) {
        continue
      }
      val newerThanRunning = when (activeReleaseId) {
        // Without an active release id, every release counts as newer while the built-in bundle
        // runs; otherwise bundle ids are compared as strings, and a null bundleId is never newer.
        null -> (builtInActive || release.bundleId?.let { it > input.currentBundleId } == true)
        else -> release.releaseId > activeReleaseId
      }
      if (newerThanRunning && release.isSafeBundleRelease(
          crashedBundleIds,
          input,
        )
      ) {
        return release.desiredBundle(rollbackReleases, input, runningReleaseId, DesiredReleaseStatus.UPDATE)
      }
    }

    // Rollback handling runs only when something other than the built-in bundle is running.
    if (activeReleaseId != null || !builtInActive) {
      // A rollback entry matching what is active is re-selected with status UPDATE, keeping it
      // when it is still safe and eligible.
      val rollback = rollbackReleases.firstOrNull {
        it.releaseId == activeReleaseId || (activeReleaseId == null && it.bundleId == input.currentBundleId)
      }
      if (rollback != null && rollback.isSafeBundleRelease(
          crashedBundleIds,
          input,
        ) && isReleaseEligibleForCohort(rollback, input.cohort)) {
        return rollback.desiredBundle(
          rollbackReleases,
          input,
          runningReleaseId,
          DesiredReleaseStatus.UPDATE
        )
      }

      // Only the first safe rollback entry that sorts below the active release or bundle is taken,
      // and ROLLBACK status always makes it forced.
      val earlierRollback = rollbackReleases.firstOrNull { candidate ->
        candidate.isSafeBundleRelease(crashedBundleIds, input) &&
          when (activeReleaseId) {
            // requireNotNull cannot fail here because isSafeBundleRelease already rejected null
            // bundle ids and && stops early.
            null -> requireNotNull(candidate.bundleId) < input.currentBundleId
            else -> candidate.releaseId < activeReleaseId
          }
      }
      if (earlierRollback != null) {
        return earlierRollback.desiredBundle(
          rollbackReleases,
          input,
          runningReleaseId,
          DesiredReleaseStatus.ROLLBACK
        )
      }

      // When the current bundle is at or below the minimum, null is returned instead of falling
      // back to built-in.
      if (input.currentBundleId <= input.minBundleId) {
        return null
      }
    }
    if (catalog.fallbackPolicy != "BUILTIN_IF_ACTIVE_INELIGIBLE") {
      return null
    }
    // The built-in choice has no release id or descriptor, a ROLLBACK status and is always forced.
    return DesiredRelease(
      SelectionKind.BUILTIN,
      null,
      input.builtInBundleId,
      null,
      DesiredReleaseStatus.ROLLBACK,
      true
    )
  }

  private fun ReleaseCatalogDescriptor.isSafeBundleRelease(
    crashedBundleIds: Set<String>,
    input: ReleaseSelectionInput
  ): Boolean {
    // Null bundle ids are never safe; the minimum check uses string ordering.
    return bundleId?.let { candidateBundleId ->
      candidateBundleId !in crashedBundleIds && candidateBundleId >= input.minBundleId
    } ?: false
  }

  private fun ReleaseCatalogDescriptor.runsOnNativeCompatibilityKey(input: ReleaseSelectionInput): Boolean {
    // A release without a native key runs with any native build.
    return nativeCompatibilityKey == null || nativeCompatibilityKey == input.nativeCompatibilityKey
  }

  private fun ReleaseCatalogDescriptor.isNewerThanRunning(
    runningReleaseId: String?,
    input: ReleaseSelectionInput
  ): Boolean {
    // Prefers the running release id; bundle ids are compared only when no release id is known.
    if (runningReleaseId != null) {
      return releaseId > runningReleaseId
    }
    return bundleId?.let { it > input.currentBundleId } ?: false
  }

  private fun ReleaseCatalogDescriptor.passesForcedRelease(
    rollbackReleases: List<ReleaseCatalogDescriptor>,
    input: ReleaseSelectionInput,
    runningReleaseId: String?,
    target: ReleaseCatalogDescriptor
  ): Boolean {
    // The target itself or any rollback entry at or below it that forces an update, is newer than
    // what runs and is eligible makes the target forced, so skipping past a forced release still
    // forces.
    return (listOf(target) + rollbackReleases).any { candidate ->
      val candidateBundleId = candidate.bundleId
      candidate.shouldForceUpdate &&
        candidateBundleId != null &&
        candidateBundleId >= input.minBundleId &&
        candidateBundleId != input.currentBundleId &&
        candidate.releaseId <= target.releaseId &&
        candidate.isNewerThanRunning(runningReleaseId, input) &&
        isReleaseEligibleForCohort(candidate, input.cohort)
    }
  }

  private fun ReleaseCatalogDescriptor.desiredBundle(
    rollbackReleases: List<ReleaseCatalogDescriptor>,
    input: ReleaseSelectionInput,
    runningReleaseId: String?,
    status: DesiredReleaseStatus
  ): DesiredRelease {
    // ROLLBACK results are always forced; UPDATE results are forced only through
    // passesForcedRelease.
    val forced = status == DesiredReleaseStatus.ROLLBACK ||
      passesForcedRelease(rollbackReleases, input, runningReleaseId, this)
    return DesiredRelease(
      SelectionKind.BUNDLE,
      releaseId,
      requireNotNull(bundleId),
      this,
      status,
      forced
    )
  }

  fun authorizeReleaseTransition(
    active: PersistedSelection?,
    desired: PersistedSelection,
    explicitScopeSwitch: Boolean
  ): ReleaseTransitionReason {
    // Checks run in order: missing active state, scope or catalog change, generation, then context
    // hash; the first one that applies gives the reason.
    if (active?.scopeKey == null || active.generation == null) return ReleaseTransitionReason.FIRST_AUTHENTICATED_SELECTION
    if (desired.catalogId != active.catalogId || desired.scopeKey != active.scopeKey) {
      if (!explicitScopeSwitch) return ReleaseTransitionReason.UNSOLICITED_SCOPE
      // Moving to another scope with no release, or to the built-in kind, is reported separately
      // from a switch to a real release.
      return if (desired.releaseId == null || desired.kind == SELECTION_KIND_BUILTIN) {
        ReleaseTransitionReason.EMPTY_TARGET_SCOPE
      } else {
        ReleaseTransitionReason.EXPLICIT_SCOPE_SWITCH
      }
    }
    // A desired selection without a generation is treated as stale.
    val desiredGeneration = desired.generation ?: return ReleaseTransitionReason.STALE_GENERATION
    if (desiredGeneration < active.generation) return ReleaseTransitionReason.STALE_GENERATION
    if (desiredGeneration > active.generation) return ReleaseTransitionReason.NEWER_POLICY
    // With equal generations, only a changed context hash gives a reason other than
    // BACKWARD_NOT_AUTHORIZED.
    return if (desired.selectionContextHash != active.selectionContextHash) {
      ReleaseTransitionReason.CONTEXT_RESELECTION
    } else {
      ReleaseTransitionReason.BACKWARD_NOT_AUTHORIZED
    }
  }

  private fun isAsciiDigits(value: String): Boolean {
    // Codes 48..57 cover only '0' through '9', so digits from other scripts are not treated as
    // numeric.
    return value.isNotEmpty() && value.all { character -> character.code in 48..57 }
  }

  private fun parseNumericCohortValue(cohort: String): Int? {
    if (!isAsciiDigits(cohort)) return null
    // Stripping zeros before the length check lets "00001000" parse as 1000; all zeros leave an
    // empty string, which becomes 0 and is rejected.
    val trimmed = cohort.trimStart('0')
    if (trimmed.length > 4) return null
    val value = trimmed.toIntOrNull() ?: 0
    return value.takeIf { it in 1..NUMERIC_COHORT_SIZE }
  }

  private fun hashString(value: String): Int {
    var hash = 0
    for (character in value) {
      // Multiplies by 31 and adds each char code, wrapping on Int overflow, so results can be
      // negative.
      hash = (hash shl 5) - hash + character.code
    }
    return hash
  }

  private fun positiveMod(value: Int, modulus: Int): Int {
    // Maps negatives into range: -7 mod 1000 gives -7, then 993, then 993.
    return ((value % modulus) + modulus) % modulus
  }

  private fun gcd(a: Int, b: Int): Int {
    var left = abs(a)
    var right = abs(b)
    while (right != 0) {
      val next = left % right
      left = right
      right = next
    }
    return left
  }

  /**
   * Extended Euclid, where r ends as the gcd and oldS as the coefficient. For 3 mod 1000 the loop
   * ends with r = 1 and oldS = -333, giving 667, and 3 * 667 = 2001 ≡ 1.
   */
  private fun modularInverse(value: Int, modulus: Int): Int {
    var oldR = positiveMod(value, modulus)
    var r = modulus
    var oldS = 0
    var s = 1
    while (oldR != 0) {
      val quotient = r / oldR
      val remainderTmp = r - quotient * oldR
      r = oldR
      oldR = remainderTmp

      val sTmp = s
      s = oldS - quotient * s
      oldS = sTmp
    }
    // Throws when value and modulus share a factor, including value 0.
    if (r > 1) {
      throw IllegalStateException("No modular inverse for $value mod $modulus")
    }
    return positiveMod(oldS, modulus)
  }

  // Places a numeric cohort in the release's rollout order through a per-release affine permutation of 1..1000.
  private fun getNumericCohortRolloutPosition(releaseId: String, cohortNumber: Int): Int {
    require(cohortNumber in 1..NUMERIC_COHORT_SIZE) { "Invalid numeric cohort: $cohortNumber" }
    // The seed lies in 0..996; zero becomes 1, and the loop steps upward until the value is odd
    // and not a multiple of 5, since only then is the map a bijection on 1000 values.
    var multiplier = positiveMod(hashString("$releaseId:multiplier"), NUMERIC_COHORT_SIZE - 3)
    if (multiplier == 0) multiplier = 1
    while (gcd(multiplier, NUMERIC_COHORT_SIZE) != 1) {
      multiplier = positiveMod(multiplier + 1, NUMERIC_COHORT_SIZE)
      if (multiplier == 0) multiplier = 1
    }
    val offset = positiveMod(hashString("$releaseId:offset"), NUMERIC_COHORT_SIZE)
    // Inverts cohort = multiplier * index + offset + 1 mod 1000. With multiplier 3 and offset 0,
    // the inverse is 667, so cohort 4 gives 3 * 667 = 2001, which is position 1. The product stays
    // under 10^6, so Int does not overflow.
    return positiveMod((cohortNumber - 1 - offset) * modularInverse(multiplier, NUMERIC_COHORT_SIZE), NUMERIC_COHORT_SIZE)
  }

  // Two 32-bit multiplicative hashes joined as a versioned hex digest.
  private fun hashSelectionContext(value: String): String {
    var hash1 = 0x811c9dc5.toInt()
    var hash2 = 0x9e3779b9.toInt()
    for (character in value) {
      // Int multiplication wraps modulo 2^32, which keeps each hash to 32 bits.
      hash1 = (hash1 xor character.code) * 16_777_619
      hash2 = (hash2 xor character.code) * 0x85ebca6b.toInt()
    }
    // Integer.toHexString prints the bits as unsigned, and padding fixes each half at 8 hex
    // digits, so the digest is "v1:" followed by 16 hex characters.
    return "v1:${Integer.toHexString(hash1).padStart(8, '0')}${Integer.toHexString(hash2).padStart(8, '0')}"
  }

  private fun StringBuilder.appendJsonString(value: String?) {
    // null is written as a bare JSON null, not quoted.
    if (value == null) {
      append("null")
      return
    }
    append('"')
    var index = 0
    while (index < value.length) {
      val character = value[index]
      when (character) {
        '"' -> append("\\\"")
        '\\' -> append("\\\\")
        '\b' -> append("\\b")
        '\u000C' -> append("\\f")
        '\n' -> append("\\n")
        '\r' -> append("\\r")
        '\t' -> append("\\t")
        else -> {
          when {
            character.code < 0x20 -> appendUnicodeEscape(character)
            // A valid surrogate pair is copied whole and the index skips its second half; a lone
            // surrogate is escaped, so the output stays well-formed.
            character.isHighSurrogate() -> {
              val next = value.getOrNull(index + 1)
              if (next != null && next.isLowSurrogate()) {
                append(character)
                append(next)
                index += 1
              } else {
                appendUnicodeEscape(character)
              }
            }
            character.isLowSurrogate() -> appendUnicodeEscape(character)
            else -> append(character)
          }
        }
      }
      index += 1
    }
    append('"')
  }

  private fun StringBuilder.appendUnicodeEscape(character: Char) {
    append("\\u")
    // Char codes never exceed 0xFFFF, so four padded hex digits always suffice.
    append(character.code.toString(16).padStart(4, '0'))
  }
}
