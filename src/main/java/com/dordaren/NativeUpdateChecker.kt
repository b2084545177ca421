/*
 * Checks the DordaRen server's release catalog for the running app, chooses the release that
 * should run, and stages or commits it, queuing events along the way. checkForUpdate runs check
 * and then checkReleaseCatalog under the mutex. Together they validate the request, fetch the
 * catalog through a transport wrapper that records each HTTP response, reject stale or unsolicited
 * scopes, and return a DordaRenUpdate whose updateBundle closure captures the chosen
 * SelectedUpdate. Calling that closure enters updateBundle, which either joins an in-flight
 * staging with the same targetKey or takes the mutex and starts a staging coroutine; that
 * coroutine runs install and releases the mutex when it ends. Leaving a switched channel takes its
 * own path that only resets the channel, and requestChannel and requestCohort are set before each
 * request so events carry them.
 */
package com.dordaren

import android.util.Log
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Owns DordaRen's native update-check state machine.
 *
 * A single mutex serializes update checks, bundle staging and channel resets.
 */
class NativeUpdateChecker
/**
 * state supplies the persisted selection, channel, cohort and native staging; transport performs
 * HTTP; stagingScope runs staging coroutines, and its SupervisorJob keeps one failed staging from
 * cancelling the scope for later ones.
 */
internal constructor(
    private val state: UpdateCheckState,
    internal val transport: UpdateCheckTransport,
    private val stagingScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    // Held for a whole check, for every whenIdle block and for the full life of a staging:
    // updateBundle locks it and the staging coroutine unlocks it, so it is not tied to one
    // coroutine.
    private val mutex = Mutex()
    // A plain monitor guarding inFlight; the staging's finally clears inFlight and unlocks the
    // mutex inside one synchronized block.
    private val inFlightLock = Any()
    // The staging currently running, if any; updateBundle joins it instead of starting another
    // when targetKeys match.
    private var inFlight: Staging? = null
    // targetKey of the last committed staging, which lets a repeat updateBundle call for the same
    // target confirm the guard and return true without staging again; whenIdle and leaving a
    // channel clear it.
    @Volatile private var lastCommittedTargetKey: String? = null
    // Key of the last applied channel leave, so a repeated call on the same leave update returns
    // true while the channel still equals the default.
    @Volatile private var lastLeftTargetKey: String? = null
    // Written before catalog and artifact requests so that HTTP response events and the event sink
    // report the channel and cohort being requested, not only the persisted ones.
    @Volatile private var requestChannel: String? = null
    @Volatile private var requestCohort: String? = null
    // May be null, and every emission skips when it is; the supplier yields requestCohort once a
    // check has set it, otherwise the persisted cohort.
    internal val events: UpdateEventSink? = state.eventSink { requestCohort ?: state.cohort }
    // Wraps the transport so every request made by the catalog client also queues an
    // onHttpResponse event after it returns; a request whose execute throws queues nothing.
    private val recordingTransport =
        object : UpdateCheckTransport {
            override suspend fun execute(request: UpdateCheckRequest): UpdateCheckResponse =
                transport.execute(request).also { queueHttpResponse(request, it) }
        }
    // Built on the recording transport, so catalog and artifact lookups are both recorded.
    private val catalogClient =
        ReleaseCatalogClient(
            state,
            recordingTransport,
        )

    /**
     * Resets channel override in an idle critical section.
     */
    suspend fun resetChannel(reset: suspend () -> Boolean): Boolean = whenIdle { reset() }

    /**
     * Runs a native mutation after any reported in-flight work and staging serialize with it.
     */
    suspend fun <T> whenIdle(block: suspend () -> T): T =
        mutex.withLock {
            // Clearing the key means a later updateBundle for the same target cannot take the
            // already-committed shortcut after this mutation and must go through staging again.
            lastCommittedTargetKey = null
            block()
        }

    /**
     * Check for updates from DordaRen server.
     * Returns DordaRenUpdate if update is available, null otherwise.
     */
    suspend fun checkForUpdate(options: NativeCheckRequest): DordaRenUpdate? =
        mutex.withLock {
            // The mutex is released once the check returns, so the update is applied later by its
            // own updateBundle call, which re-verifies the selection guard.
            check(options)?.update
        }

    // Returns whether the selection was committed. It joins a running staging for the same
    // targetKey, returns early when this selection or the same target is already committed and
    // still current, and otherwise takes the mutex and starts a new staging.
    private suspend fun updateBundle(
        update: DordaRenUpdate,
        selection: SelectedUpdate,
        onProgress: ((Double) -> Unit)?,
    ): Boolean {
        // Looked up under inFlightLock because the staging coroutine clears inFlight from another
        // thread.
        val existing =
            synchronized(inFlightLock) {
                inFlight?.takeIf { it.update.targetKey == update.targetKey }
            }
        val staging =
            if (existing != null) {
                existing
            } else {
                // Fast path without the lock: an already staged selection whose guard is still
                // current needs no work.
                if (selection.staged && state.isReleaseSelectionCurrent(selection.guard)) return true
                // From here the lock is either released in the shortcut's finally below or handed
                // to the staging coroutine.
                mutex.lock()
                // Example: two checks return updates with identical targetKeys, and the first one
                // commits; the second call lands here, only confirms the guard is current and
                // returns true, or throws StaleReleaseCatalogException if the catalog moved on.
                if (selection.staged || lastCommittedTargetKey == update.targetKey) {
                    val current =
                        try {
                            state.isReleaseSelectionCurrent(selection.guard)
                        } finally {
                            mutex.unlock()
                        }
                    if (!current) {
                        throw StaleReleaseCatalogException()
                    }
                    selection.staged = true
                    return true
                }
                // On success the mutex stays locked until the staging coroutine finishes.
                try {
                    // If startStaging throws, no coroutine exists to release the lock, so the
                    // catch unlocks it before rethrowing.
                    startStaging(update, selection, onProgress)
                } catch (error: Throwable) {
                    mutex.unlock()
                    throw error
                }
            }
        val result = staging.result
        // The creator's listener was registered before the coroutine started; a joiner only
        // receives reports from the moment it joins.
        if (existing != null && onProgress != null) staging.progress.add(onProgress)
        try {
            // await rethrows a failed staging's exception to every waiter, creator and joiners
            // alike.
            val outcome = result.await()
            if (outcome.committed) selection.staged = true
            return outcome.committed
        } finally {
            // Removes the listener once this caller stops waiting, including on cancellation;
            // cancelling the waiter does not cancel the staging, which belongs to stagingScope.
            if (onProgress != null) staging.progress.remove(onProgress)
        }
    }

    // Caller must already hold the mutex; ownership passes to the coroutine, which unlocks it in
    // its finally on commit, failure or cancellation.
    private fun startStaging(
        update: DordaRenUpdate,
        selection: SelectedUpdate,
        onProgress: ((Double) -> Unit)?,
    ): Staging {
        val progress = ProgressFanout()
        if (onProgress != null) progress.add(onProgress)
        // lateinit lets the coroutine's finally compare inFlight against the Staging that wraps
        // its own Deferred, which can only be built after async returns.
        lateinit var staging: Staging
        // Started lazily so the staging is published as in-flight before the coroutine runs.
        val result =
            stagingScope.async(start = CoroutineStart.LAZY) {
                try {
                    // install reports failures as events and rethrows, so a failure reaches the
                    // catch below.
                    val committed = install(selection, progress)
                    if (committed) {
                        selection.staged = true
                        // Recording the key enables the already-committed shortcut in updateBundle
                        // for later calls with this target.
                        lastCommittedTargetKey = update.targetKey
                        // The final 1.0 is sent only on commit; an uncommitted run ends without
                        // it.
                        progress.report(1.0)
                    }
                    StagingOutcome(committed)
                } catch (exception: Exception) {
                    // Logged and rethrown so that every awaiting caller sees the failure.
                    Log.w(TAG, "Update failed", exception)
                    throw exception
                } finally {
                    synchronized(inFlightLock) {
                        // Identity check, so only this staging's own entry is cleared; the unlock
                        // sits in the same block as the clear.
                        if (inFlight === staging) inFlight = null
                        mutex.unlock()
                    }
                }
            }
        staging = Staging(update, result, progress)
        synchronized(inFlightLock) { inFlight = staging }
        // Started only after inFlight is published, so a concurrent caller can already join it.
        result.start()
        return staging
    }

    // The timeout must fit in an Int: 0 or 3,000,000,000 is rejected with
    // IllegalArgumentException, while 1 through Int.MAX_VALUE passes.
    private fun validateOptions(options: NativeCheckRequest) {
        requireValidBaseURL(options.baseURL)
        require(options.requestTimeoutMillis in 1L..Int.MAX_VALUE.toLong()) {
            "requestTimeoutMillis must be between 1 and ${Int.MAX_VALUE}"
        }
    }

    // Collects the running state into a CheckInput, rejects conflicting channel requests, runs the
    // catalog check with error reporting, and queues an UNCHANGED event when no update results.
    private suspend fun check(options: NativeCheckRequest): CheckedUpdate? {
        val currentAppVersion = state.appVersion
        // A missing, empty or NIL_UUID bundle id falls back to the built-in minimum bundle id.
        val currentBundleId = resolveBundleId(state.bundleId)
        val builtInBundleId = state.minBundleId
        // allowsOlderThanBuiltIn replaces only the selection floor; builtInBundleId itself stays
        // unchanged.
        val minBundleId = if (options.allowsOlderThanBuiltIn) NIL_UUID else builtInBundleId
        val defaultChannel = state.defaultChannel
        val persistedChannel = state.channel
        val isSwitched = persistedChannel != defaultChannel
        val currentChannel = if (isSwitched) persistedChannel else defaultChannel
        // An empty channel option is treated as if no channel had been given.
        val explicitChannel = options.channel?.takeIf { it.isNotEmpty() }
        val targetChannel = explicitChannel ?: currentChannel
        // An invalid cohort throws here, before the reporting try block, so it produces no
        // onUpdateError event.
        val cohort = normalizeAndValidateCohort(state.cohort)

        check(!currentAppVersion.isNullOrEmpty()) { "Failed to get app version" }
        // Example: persisted channel "beta" with default "production"; asking for "staging" or
        // "production" throws, while asking for "beta" or for no channel proceeds.
        if (isSwitched && explicitChannel != null && explicitChannel != currentChannel) {
            throw IllegalStateException(
                "Runtime channel is already switched to \"$currentChannel\". " +
                    "Call dordaRen.resetChannel() before checking \"$explicitChannel\".",
            )
        }
        val input =
            CheckInput(
                options,
                options.baseURL.trimEnd('/'),
                currentAppVersion,
                currentBundleId,
                builtInBundleId,
                minBundleId,
                currentChannel,
                isSwitched,
                targetChannel,
                explicitChannel,
                cohort,
                state.fingerprintHash,
            )
        // Set before any request so recorded HTTP responses carry the requested channel.
        requestChannel = targetChannel
        requestCohort = cohort

        val checked =
            try {
                // Option validation runs inside the try, so a bad URL or timeout is reported as a
                // CHECK/CATALOG failure before being rethrown.
                validateOptions(options)
                checkReleaseCatalog(input)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                reportUpdateError(
                    error,
                    classifyUpdateError(
                        error,
                        UpdateFailureStage.CHECK,
                        UpdateFailureResource.CATALOG,
                    ),
                    ErrorScope(
                        bundleId = currentBundleId,
                        channel = targetChannel,
                        updateStrategy = options.updateStrategy,
                    ),
                )
                throw error
            }
        if (checked == null) {
            // No update: the release id running on the current channel is reported as both the
            // current and the previous release.
            val runningReleaseId = runningReleaseId(currentBundleId, currentChannel)
            queueUnchanged(currentChannel, currentBundleId, runningReleaseId, runningReleaseId)
        }
        return checked
    }

    // Only the URL path is recorded, falling back to "/" when it is empty or cannot be parsed; a
    // 5,000-character body is cut to its first 4,096 characters with bodyTruncated true.
    internal fun queueHttpResponse(
        request: UpdateCheckRequest,
        response: UpdateCheckResponse,
    ) {
        val path =
            try {
                URL(request.url).path.ifEmpty { "/" }
            } catch (error: MalformedURLException) {
                "/"
            }
        val body = response.body
        val events = this.events
            ?: return
        events.add(
            "onHttpResponse",
            JSONObject().apply {
                put("resource", request.resource)
                requestChannel?.let { put("channel", it) }
                put("path", path)
                put("status", response.status)
                putNullable(this, "body", body?.take(HTTP_RESPONSE_BODY_LIMIT))
                put("bodyTruncated", body != null && body.length > HTTP_RESPONSE_BODY_LIMIT)
            },
        )
    }

    // Queues an UNCHANGED onUpdateCheck event; null release ids are stored as JSON nulls through
    // putNullable.
    private fun queueUnchanged(
        channel: String,
        bundleId: String,
        releaseId: String?,
        previousReleaseId: String?,
    ) {
        val events = this.events
            ?: return
        events.add(
            "onUpdateCheck",
            JSONObject().apply {
                put("status", "UNCHANGED")
                put("channel", channel)
                put("bundleId", bundleId)
                putNullable(this, "releaseId", releaseId)
                putNullable(this, "previousReleaseId", previousReleaseId)
            },
        )
    }

    // Fetches the catalog for the strategy's scope, checks the scope and freshness, decides which
    // bundle counts as running, selects the desired release, authorizes the transition, and builds
    // the update and selection, returning null when there is nothing to do.
    private suspend fun checkReleaseCatalog(input: CheckInput): CheckedUpdate? {
        val options = input.options
        val encodedChannel = ReleaseCatalogs.encodeChannelKey(input.targetChannel)
        val releaseStrategy = options.updateStrategy.releaseStrategy
        // Only the APP_VERSION strategy fails on an app version that cannot be canonicalized;
        // other strategies carry on without it.
        val appVersion =
            ReleaseCatalogs.canonicalizeAppVersion(input.currentAppVersion)
                ?: if (releaseStrategy == ReleaseStrategy.APP_VERSION) {
                    error("Failed to canonicalize app version")
                } else {
                    null
                }
        val fingerprintHash = input.fingerprintHash
        if (releaseStrategy == ReleaseStrategy.FINGERPRINT) {
            check(!fingerprintHash.isNullOrEmpty()) { "Fingerprint hash is required" }
        }
        // The scope value is the canonical app version for APP_VERSION and the fingerprint hash
        // otherwise; it is used in the scope, the URL and the selection context hash.
        val scopeVersionOrHash =
            if (releaseStrategy == ReleaseStrategy.APP_VERSION) {
                appVersion!!
            } else {
                fingerprintHash!!
            }
        val scope =
            if (releaseStrategy == ReleaseStrategy.APP_VERSION) {
                ReleaseCatalogScope.AppVersion(PLATFORM, encodedChannel, scopeVersionOrHash)
            } else {
                ReleaseCatalogScope.Fingerprint(
                    PLATFORM,
                    encodedChannel,
                    scopeVersionOrHash,
                )
            }
        val pathSegment =
            if (releaseStrategy == ReleaseStrategy.APP_VERSION) "app-version" else "fingerprint"
        // Example: strategy FINGERPRINT gives <base>/release-catalogs/fingerprint/android/<encoded
        // channel>/<encoded hash>.
        val requestUrl =
            "${input.baseURL}/release-catalogs/$pathSegment/$PLATFORM/" +
                "$encodedChannel/${encodeURIComponent(scopeVersionOrHash)}"
        val catalog =
            catalogClient.fetchReleaseCatalog(
                input.baseURL,
                requestUrl,
                scope,
                options.requestHeaders,
                options.requestTimeoutMillis,
            )
        // A catalog whose scope key does not match the requested scope is treated as an invalid
        // response.
        if (catalog != null && !ReleaseCatalogs.hasExpectedScope(catalog.scopeKey, scope)) {
            throw InvalidUpdateResponseException("Received an invalid Release catalog")
        }
        // The recovery request is recorded after any successful fetch, including one that returned
        // no catalog.
        state.recordRecoveryRequest(options)
        if (catalog == null) return null

        val catalogId = catalog.catalogId
        val scopeKey = catalog.scopeKey
        val crashHistory = state.crashHistory
        val activeUpdateState = state.activeUpdateState
        val activeReceipt = activeUpdateState.activeSelection
        val switchedChannel =
            input.explicitChannel?.takeIf { it != input.currentChannel }
        // The active selection only counts as current when it came from this same catalog and
        // scope.
        val currentScopeReceipt =
            activeReceipt?.takeIf { it.catalogId == catalogId && it.scopeKey == scopeKey }
        val hasScopedReceipt =
            activeReceipt?.catalogId != null &&
                activeReceipt.scopeKey != null &&
                activeReceipt.generation != null
        // An active selection from some other catalog scope with no channel switch requested is
        // rejected rather than replaced silently.
        if (hasScopedReceipt &&
            currentScopeReceipt == null &&
            switchedChannel == null
        ) {
            throw IllegalStateException(
                "Release transition rejected: UNSOLICITED_SCOPE",
            )
        }
        // When the active selection belongs to another scope, or a channel switch is under way,
        // selection starts from the built-in bundle instead of the running one.
        val currentBundleId =
            when {
                currentScopeReceipt != null -> input.currentBundleId
                hasScopedReceipt || switchedChannel != null -> input.builtInBundleId
                else -> input.currentBundleId
            }
        val currentReleaseId = currentScopeReceipt?.releaseId
        // The hash binds the guard to every input that shaped the selection, so a later change to
        // any of them makes the guard stale.
        val selectionContextHash =
            ReleaseSelector.createSelectionContextHash(
                ReleaseSelectionContextInput(
                    activeBundleId = currentBundleId,
                    activeReleaseId = currentReleaseId,
                    cohort = input.cohort,
                    minBundleId = input.minBundleId,
                    strategy = releaseStrategy,
                    strategyValue = scopeVersionOrHash,
                    crashedBundleIds = crashHistory,
                ),
            )
        val guard =
            ReleaseSelectionGuard(
                catalogId = catalogId,
                scopeKey = scopeKey,
                generation = catalog.generation,
                catalogHash = catalog.catalogHash,
                channel = input.targetChannel,
                selectionContextHash = selectionContextHash,
            )
        // The state refuses catalogs it considers stale or inconsistent with what it already
        // holds; that refusal fails the check.
        if (!state.acceptReleaseCatalog(guard)) {
            throw InvalidUpdateResponseException(
                "Rejected a stale or inconsistent Release catalog",
            )
        }
        // Checking the switched channel itself and finding neither releases nor rollbacks means
        // leaving the channel for the built-in bundle.
        if (input.isSwitched &&
            input.targetChannel == input.currentChannel &&
            catalog.releases.isEmpty() &&
            catalog.rollbackReleases.isEmpty()
        ) {
            return leaveSwitchedChannel(input, guard)
        }

        val stableReceipt =
            activeUpdateState.stableSelection?.takeIf {
                it.catalogId == catalogId && it.scopeKey == scopeKey
            }
        // The running release id is taken from the in-scope active or stable selection whose
        // bundle matches the bundle chosen for selection.
        val releaseCurrentReceipt =
            listOfNotNull(currentScopeReceipt, stableReceipt)
                .firstOrNull { it.bundleId == currentBundleId }
        val desiredRelease =
            ReleaseSelector.selectDesiredRelease(
                catalog,
                ReleaseSelectionInput(
                    builtInBundleId = input.builtInBundleId,
                    currentBundleId = currentBundleId,
                    activeReleaseId = currentReleaseId,
                    runningReleaseId = RunningReleaseId.Explicit(
                        releaseCurrentReceipt?.releaseId,
                    ),
                    minBundleId = input.minBundleId,
                    cohort = input.cohort,
                    crashedBundleIds = crashHistory,
                    nativeCompatibilityKey = options.nativeCompatibilityKey,
                ),
            ) ?: return null
        // The built-in bundle is desired, already running and no release selection is active, so
        // there is nothing to do.
        if (desiredRelease.kind == SelectionKind.BUILTIN &&
            input.currentBundleId == input.builtInBundleId &&
            (activeReceipt == null || activeReceipt.kind == SelectionKind.BUILTIN.name)
        ) {
            return null
        }

        val desiredReceipt =
            PersistedSelection(
                kind = desiredRelease.kind.name,
                releaseId = desiredRelease.releaseId,
                bundleId = desiredRelease.bundleId,
                catalogId = catalogId,
                scopeKey = scopeKey,
                generation = catalog.generation,
                catalogHash = catalog.catalogHash,
                channel = input.targetChannel,
                selectionContextHash = selectionContextHash,
                label = desiredRelease.release?.label,
            )
        // The desired selection already equals the active one, so no update is returned.
        if (desiredReceipt.sameSelection(activeReceipt)) return null
        val transition =
            ReleaseSelector.authorizeReleaseTransition(
                activeReceipt,
                desiredReceipt,
                switchedChannel != null,
            )
        if (!transition.authorized) {
            // An empty target scope leaves nothing to select and is not an error.
            if (transition == ReleaseTransitionReason.EMPTY_TARGET_SCOPE) return null
            // Any other refused transition fails the check, with the reason name in the message.
            throw IllegalStateException("Release transition rejected: ${transition.name}")
        }

        // Example: the active selection runs bundle B and the desired release also uses B with a
        // new release id, which gives ADOPT_RELEASE, a commit without a download.
        val transitionKind =
            when {
                desiredRelease.kind == SelectionKind.BUILTIN -> "USE_BUILTIN"
                activeReceipt?.bundleId == desiredRelease.bundleId -> "ADOPT_RELEASE"
                else -> "INSTALL"
            }
        // Uses the bundle actually running, not the one substituted for selection, to find the
        // release being left.
        val fromReleaseId =
            listOfNotNull(activeReceipt, activeUpdateState.stableSelection)
                .firstOrNull { it.bundleId == input.currentBundleId }
                ?.releaseId
        val errorScope =
            ErrorScope(
                bundleId = input.currentBundleId,
                channel = input.targetChannel,
                updateStrategy = options.updateStrategy,
                targetBundleId = desiredRelease.bundleId,
                targetReleaseId = desiredRelease.releaseId,
            )
        val selection =
            SelectedUpdate(
                input = input,
                desiredBundleId = desiredRelease.bundleId,
                desiredReleaseId = desiredRelease.releaseId,
                receipt = desiredReceipt,
                guard = guard,
                transitionKind = transitionKind,
                fromReleaseId = fromReleaseId,
                activeReleaseId = activeReceipt?.releaseId,
                errorScope = errorScope,
            )
        // Only a change of bundle can force an update.
        val shouldForceUpdate =
            if (desiredRelease.bundleId != input.currentBundleId) {
                // Example: same bundle but a different release forces nothing, even when the
                // release asks to force.
                desiredRelease.shouldForceUpdate
            } else {
                false
            }
        events?.add(
            "onUpdateCheck",
            JSONObject().apply {
                put("status", "UPDATE_AVAILABLE")
                put("channel", input.targetChannel)
                put("fromBundleId", input.currentBundleId)
                putNullable(this, "fromReleaseId", fromReleaseId)
                put("toBundleId", desiredRelease.bundleId)
                putNullable(this, "toReleaseId", desiredRelease.releaseId)
                put("transitionKind", transitionKind)
                put("updateStatus", desiredRelease.status.name)
                put("shouldForceUpdate", shouldForceUpdate)
                put("updateStrategy", options.updateStrategy.value)
            },
        )

        // lateinit lets the updateBundle closure refer to the very update it belongs to.
        lateinit var update: DordaRenUpdate
        update =
            DordaRenUpdate(
                id = desiredRelease.releaseId ?: desiredRelease.bundleId,
                releaseId = desiredRelease.releaseId,
                status =
                    if (desiredRelease.status == DesiredReleaseStatus.ROLLBACK) {
                        DordaRenUpdateStatus.ROLLBACK
                    } else {
                        DordaRenUpdateStatus.UPDATE
                    },
                shouldForceUpdate = shouldForceUpdate,
                message = desiredRelease.release?.message,
                rolloutCohortCount = desiredRelease.release?.rolloutCohortCount ?: ReleaseSelector.DEFAULT_ROLLOUT_COHORT_COUNT,
                targetCohorts = desiredRelease.release?.targetCohorts?.toList() ?: emptyList(),
                releaseLabel = desiredRelease.release?.label,
                transitionKind = transitionKind,
                usesBuiltIn = desiredRelease.bundleId == input.currentBundleId,
                targetKey =
                    JSONArray()
                        .put(desiredReceipt.kind)
                        .put(desiredRelease.bundleId)
                        .put(desiredRelease.releaseId ?: JSONObject.NULL)
                        .put(input.targetChannel)
                        .put(guard.catalogId)
                        .put(guard.generation)
                        .put(guard.catalogHash)
                        .put(guard.selectionContextHash)
                        .toString(),
                updateBundle =
                    { onProgress ->
                        updateBundle(update, selection, onProgress)
                    },
            )
        // The selection travels with the update only through the closure; callers see just the
        // update.
        return CheckedUpdate(
            update,
            selection,
        )
    }

    // Builds a ROLLBACK update to the built-in bundle with no selection; its closure skips staging
    // and only resets the channel under the mutex, reporting failures as DOWNLOAD/ARTIFACT errors.
    private fun leaveSwitchedChannel(
        input: CheckInput,
        guard: ReleaseSelectionGuard,
    ): CheckedUpdate {
        val options = input.options
        val currentChannel = input.currentChannel
        val targetBundleId = input.builtInBundleId
        val usesBuiltIn = input.currentBundleId == targetBundleId
        val errorScope =
            ErrorScope(
                bundleId = input.currentBundleId,
                channel = currentChannel,
                updateStrategy = options.updateStrategy,
                targetBundleId = targetBundleId,
            )
        events?.add(
            "onUpdateCheck",
            JSONObject().apply {
                put("status", "UPDATE_AVAILABLE")
                put("channel", currentChannel)
                put("fromBundleId", input.currentBundleId)
                putNullable(
                    this,
                    "fromReleaseId",
                    runningReleaseId(input.currentBundleId, currentChannel),
                )
                put("toBundleId", targetBundleId)
                put("toReleaseId", JSONObject.NULL)
                put("transitionKind", "USE_BUILTIN")
                put("updateStatus", "ROLLBACK")
                put("shouldForceUpdate", !usesBuiltIn)
                put("updateStrategy", options.updateStrategy.value)
            },
        )

        val targetKey =
            JSONArray()
                .put("LEAVE_CHANNEL")
                .put(currentChannel)
                .put(targetBundleId)
                .put(guard.catalogId)
                .put(guard.generation)
                .put(guard.catalogHash)
                .put(guard.selectionContextHash)
                .toString()
        return CheckedUpdate(
            DordaRenUpdate(
                id = targetBundleId,
                releaseId = null,
                status = DordaRenUpdateStatus.ROLLBACK,
                shouldForceUpdate = !usesBuiltIn,
                message = null,
                rolloutCohortCount = ReleaseSelector.DEFAULT_ROLLOUT_COHORT_COUNT,
                targetCohorts = emptyList(),
                transitionKind = "USE_BUILTIN",
                usesBuiltIn = usesBuiltIn,
                targetKey = targetKey,
                updateBundle = {
                    try {
                        mutex.withLock {
                            // A repeated call for the same leave is a no-op that returns true
                            // while the channel still equals the default.
                            if (lastLeftTargetKey == targetKey &&
                                state.channel == state.defaultChannel
                            ) {
                                return@withLock true
                            }
                            // If the channel changed since the check, or the state refuses a reset
                            // against this guard, the catalog is stale.
                            if (state.channel != currentChannel ||
                                !state.resetChannelIfSelectionCurrent(guard)
                            ) {
                                throw StaleReleaseCatalogException()
                            }
                            // The leave invalidates any committed target and drops a queued
                            // onBundleDownloaded event.
                            lastCommittedTargetKey = null
                            lastLeftTargetKey = targetKey
                            events?.remove("onBundleDownloaded")
                            true
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        reportUpdateError(
                            error,
                            classifyUpdateError(
                                error,
                                UpdateFailureStage.DOWNLOAD,
                                UpdateFailureResource.ARTIFACT,
                            ),
                            errorScope,
                        )
                        throw error
                    }
                },
            ),
            null,
        )
    }

    // Unwraps NativeCall.Failure: a DordaRenException cause supplies its own failure, any other
    // native cause gets a null failure and produces no event, while non-native errors are
    // classified as DOWNLOAD/ARTIFACT; the cause, not the wrapper, is rethrown.
    private suspend fun install(
        selection: SelectedUpdate,
        progress: ProgressFanout,
    ): Boolean {
        return try {
            installSelection(selection, progress)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val failure =
                if (error is NativeCall.Failure) {
                    (error.cause as? DordaRenException)?.failure
                } else {
                    classifyUpdateError(
                        error,
                        UpdateFailureStage.DOWNLOAD,
                        UpdateFailureResource.ARTIFACT,
                    )
                }
            val cause = if (error is NativeCall.Failure) error.cause else error
            reportUpdateError(cause, failure, selection.errorScope)
            throw cause
        }
    }

    private suspend fun installSelection(
        selection: SelectedUpdate,
        progress: ProgressFanout,
    ): Boolean {
        val input = selection.input
        val options = input.options
        // Reset because another check may have changed these fields between the check and this
        // staging.
        requestChannel = input.targetChannel
        requestCohort = input.cohort
        // The guard is re-checked first, so a selection outdated by a later catalog is never
        // committed.
        if (!state.isReleaseSelectionCurrent(selection.guard)) {
            throw StaleReleaseCatalogException()
        }
        // Built-in and adopted releases only commit the selection; nothing is downloaded.
        if (selection.transitionKind != "INSTALL") {
            val staged =
                NativeCall.run {
                    state.commitReleaseSelection(selection.receipt)
                }
            // Committing the built-in bundle drops any queued onBundleDownloaded event.
            if (staged && selection.transitionKind == "USE_BUILTIN") {
                events?.remove("onBundleDownloaded")
            }
            // Adopting the bundle already running changes only the selection, so an UNCHANGED
            // event reports the previous active release id.
            if (
                staged &&
                selection.transitionKind == "ADOPT_RELEASE" &&
                selection.desiredBundleId == selection.input.currentBundleId
            ) {
                queueUnchanged(
                    selection.receipt.channel,
                    selection.receipt.bundleId,
                    selection.receipt.releaseId,
                    selection.activeReleaseId,
                )
            }
            return staged
        }

        val artifact =
            catalogClient.resolveArtifact(
                input.baseURL,
                input.currentBundleId,
                selection.desiredBundleId,
                options.requestHeaders,
                options.requestTimeoutMillis,
            )
        // The artifact lookup suspends on the network, so the guard is checked again before native
        // staging.
        if (!state.isReleaseSelectionCurrent(selection.guard)) {
            throw StaleReleaseCatalogException()
        }
        val filesUrl = artifact.filesUrl
        // Records the native files request as an "artifact" HTTP event, with empty headers and the
        // status and body the native side reports.
        val onFilesHttpResponse =
            if (filesUrl == null) {
                null
            } else {
                { status: Int, body: String ->
                    queueHttpResponse(
                        UpdateCheckRequest(filesUrl, emptyMap(), options.requestTimeoutMillis, "artifact"),
                        UpdateCheckResponse(status, "", emptyMap(), body),
                    )
                }
            }
        val result =
            NativeCall.run {
                // progress::report forwards native progress to every listener registered on this
                // staging.
                state.updateBundle(
                    StageBundleRequest(
                        bundleId = selection.desiredBundleId,
                        channel = input.targetChannel,
                        manifestUrl = artifact.manifestUrl,
                        manifestFileHash = artifact.manifestFileHash,
                        assets = artifact.assets,
                        archiveUrl = artifact.archiveUrl,
                        selection = selection.receipt,
                        filesUrl = artifact.filesUrl,
                        requestHeaders = options.requestHeaders,
                        requestTimeoutMillis = options.requestTimeoutMillis,
                        onFilesResponse = onFilesHttpResponse,
                        nativeCompatibilityKey = options.nativeCompatibilityKey,
                    ),
                    progress::report,
                )
            }
        // The download event is queued only when the bundle actually changes.
        if (selection.desiredBundleId != input.currentBundleId) {
            events?.add(
                "onBundleDownloaded",
                JSONObject().apply {
                    put("channel", input.targetChannel)
                    put("fromBundleId", input.currentBundleId)
                    putNullable(this, "fromReleaseId", selection.fromReleaseId)
                    put("toBundleId", selection.desiredBundleId)
                    putNullable(this, "toReleaseId", selection.desiredReleaseId)
                    put("updateStrategy", options.updateStrategy.value)
                    put("delivery", result.delivery.value)
                    put("patchFallback", result.patchFallback)
                },
            )
        }
        // Reaching here means native staging returned without throwing, so the selection counts as
        // committed.
        return true
    }

    // Maps an error to a failure event payload; null means no event is reported, which is what
    // stale catalog and selection errors get.
    private fun classifyUpdateError(
        error: Exception,
        stage: UpdateFailureStage,
        resource: UpdateFailureResource,
    ): UpdateFailure? =
        when (error) {
            is DordaRenException -> error.failure
            is StaleReleaseCatalogException,
            is StaleReleaseSelectionException,
            -> null

            is UpdateHttpException ->
                UpdateFailure(stage, UpdateFailureReason.HTTP, error.status, resource)

            is InvalidUpdateResponseException,
            is JSONException,
            ->
                UpdateFailure(
                    stage,
                    UpdateFailureReason.INVALID_RESPONSE,
                    resource = resource,
                )

            is IOException ->
                UpdateFailure(
                    stage,
                    UpdateFailureReason.NETWORK,
                    transport =
                        UpdateFailure.transportOf(
                            error,
                            state::currentNetworkTransport,
                        ),
                    resource = resource,
                )

            else ->
                UpdateFailure(stage, UpdateFailureReason.UNKNOWN, resource = resource)
        }

    // Queues onUpdateError unless the failure is null or there is no sink; releaseId is looked up
    // against the persisted channel, and the message falls back to the exception class name.
    private fun reportUpdateError(
        error: Exception,
        failure: UpdateFailure?,
        scope: ErrorScope,
        cohort: String? = null,
    ) {
        failure
            ?: return
        val events = events
            ?: return
        val properties = JSONObject()
        for ((key, value) in failure.toUserInfo()) properties.put(key, value)
        properties.put("channel", scope.channel)
        properties.put("bundleId", scope.bundleId)
        putNullable(
            properties,
            "releaseId",
            runningReleaseId(scope.bundleId, state.channel),
        )
        properties.put("updateStrategy", scope.updateStrategy.value)
        scope.targetBundleId?.let { properties.put("targetBundleId", it) }
        scope.targetReleaseId?.let { properties.put("targetReleaseId", it) }
        properties.put("message", error.message ?: error.javaClass.name)
        events.add("onUpdateError", properties, cohort)
    }

    // Returns the release id of the active selection, or else the stable one, whose bundle and
    // channel both match; null when neither matches.
    private fun runningReleaseId(bundleId: String, channel: String): String? {
        val activeUpdateState = state.activeUpdateState
        return listOf(activeUpdateState.activeSelection, activeUpdateState.stableSelection)
            .firstOrNull { it != null && it.bundleId == bundleId && it.channel == channel }
            ?.releaseId
    }

    // Treats null, empty and NIL_UUID as no bundle and substitutes the built-in minimum.
    private fun resolveBundleId(bundleId: String?): String {
        if (!bundleId.isNullOrEmpty() && bundleId != NIL_UUID) return bundleId
        return state.minBundleId
    }

    // Wraps any non-cancellation error from a native state call so install can tell those failures
    // apart from its own and classify them differently.
    private object NativeCall {
        class Failure(
            override val cause: Exception,
        ) : Exception(cause)

        suspend fun <T> run(block: suspend () -> T): T =
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                throw Failure(error)
            }
    }

    // selection is null for a channel leave, whose closure does not use a SelectedUpdate.
    private class CheckedUpdate(
        val update: DordaRenUpdate,
        val selection: SelectedUpdate?,
    )

    // Bundle, channel and target ids attached to onUpdateError events.
    private class ErrorScope(
        val bundleId: String,
        val channel: String,
        val updateStrategy: DordaRenUpdateStrategy,
        val targetBundleId: String? = null,
        val targetReleaseId: String? = null,
    )

    // Everything needed to stage one chosen release: the check inputs, the receipt to persist, the
    // guard to re-verify and the ids for events.
    private class SelectedUpdate(
        val input: CheckInput,
        val desiredBundleId: String,
        val desiredReleaseId: String?,
        val receipt: PersistedSelection,
        val guard: ReleaseSelectionGuard,
        val transitionKind: String,
        val fromReleaseId: String?,
        val activeReleaseId: String?,
        val errorScope: ErrorScope,
    ) {
        /**
         * Volatile because the staging coroutine sets it on an IO thread while callers read it
         * from other threads.
         */
        @Volatile
        var staged = false
    }

    // Ties an in-flight staging's target update to its result and its progress listeners.
    private class Staging(
        val update: DordaRenUpdate,
        val result: Deferred<StagingOutcome>,
        val progress: ProgressFanout,
    )

    // committed is false when native staging finished without committing the selection.
    private class StagingOutcome(
        val committed: Boolean,
    )

    // Snapshot of state and options taken once per check, so later steps do not reread state that
    // may change.
    private class CheckInput(
        val options: NativeCheckRequest,
        val baseURL: String,
        val currentAppVersion: String,
        val currentBundleId: String,
        val builtInBundleId: String,
        val minBundleId: String,
        val currentChannel: String,
        val isSwitched: Boolean,
        val targetChannel: String,
        val explicitChannel: String?,
        val cohort: String,
        val fingerprintHash: String?,
    )

    companion object {
        private const val PLATFORM = "android"
        private const val NIL_UUID = "00000000-0000-0000-0000-000000000000"
        private const val TAG = "DordaRenCheck"
        private const val INVALID_COHORT_MESSAGE =
            "Invalid cohort. Use 1-1000 or a lowercase slug without spaces, up to 64 characters."
        /**
         * Maximum number of body characters kept in an onHttpResponse event.
         */
        private const val HTTP_RESPONSE_BODY_LIMIT = 4096

        /**
         * Example: an all-digit value such as "250" is returned as is; "1001", or a digit string
         * too long to parse, must instead pass isCustomCohort, or require throws
         * IllegalArgumentException with the cohort message.
         */
        fun normalizeAndValidateCohort(cohort: String): String {
            val normalized = ReleaseSelector.normalizeCohortValue(cohort)
            if (normalized.isNotEmpty() && normalized.all { it in '0'..'9' }) {
                val numeric = normalized.toIntOrNull()
                if (numeric != null && numeric in 1..ReleaseSelector.NUMERIC_COHORT_SIZE) return normalized
            }
            require(ReleaseSelector.isCustomCohort(normalized)) {
                INVALID_COHORT_MESSAGE
            }
            return normalized
        }
    }
}
