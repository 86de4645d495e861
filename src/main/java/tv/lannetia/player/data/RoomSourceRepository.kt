/*
 * Persists media sources and their catalogue generations in the Room database behind the
 * SourceRepository contract. A source row holds pointers to an active and a staging generation,
 * plus a counter for the next number. Every catalogue row is keyed by source id and generation
 * number. A refresh must run in order: beginStaging opens a generation, stage writes batches into
 * it, markStagingReady validates it, and activate promotes it, while cancelStaging drops it
 * instead. Deletion is also two steps: prepareDelete flags the source and clears the user's
 * selection, and completeDelete removes the row only after that flag is set.
 */
package tv.lannetia.player.data

import androidx.room.withTransaction
import tv.lannetia.player.domain.source.ActivationReceipt
import tv.lannetia.player.domain.source.ActiveSeriesDetailsLocator
import tv.lannetia.player.domain.source.ArtworkLocatorRef
import tv.lannetia.player.domain.source.ChannelAlias
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.GenerationPointers
import tv.lannetia.player.domain.source.GenerationSecureReferences
import tv.lannetia.player.domain.source.PlaybackLocatorRef
import tv.lannetia.player.domain.source.RefreshState
import tv.lannetia.player.domain.source.SeriesId
import tv.lannetia.player.domain.source.SourceBinding
import tv.lannetia.player.domain.source.SourceCapability
import tv.lannetia.player.domain.source.SourceCatalogueBatch
import tv.lannetia.player.domain.source.SourceDeletionReceipt
import tv.lannetia.player.domain.source.SourceDescriptor
import tv.lannetia.player.domain.source.SourceGeneration
import tv.lannetia.player.domain.source.SourceId
import tv.lannetia.player.domain.source.SourceRepository
import tv.lannetia.player.domain.source.SourceTransportSecurity
import tv.lannetia.player.domain.source.SourceType
import tv.lannetia.player.security.CredentialRef

/**
 * Most methods run inside database.withTransaction, so a failed require or check throws and rolls
 * back every write made earlier in the same call.
 */
class RoomSourceRepository(
    private val database: TVUEDatabase,
    private val nowUtc: () -> Long = { System.currentTimeMillis() / 1000 },
) : SourceRepository {
    // Both DAOs are fetched once at construction and shared by every method.
    private val sourceDao = database.sourceDao()
    private val userStateDao = database.userStateDao()

    // Creates the source if absent, otherwise updates its descriptor in place, then replaces its
    // capability set in the same transaction.
    override suspend fun register(descriptor: SourceDescriptor, credentialRef: String?) {
        // Fails with IllegalArgumentException before any transaction opens.
        require(descriptor.isAdvertised) { "Unsupported source types cannot be registered" }
        database.withTransaction {
            // Uses source() rather than visibleSource(), so a row flagged for deletion is still
            // found here and rejected by the check below instead of being inserted again.
            val existing = sourceDao.source(descriptor.id.value)
            if (existing == null) {
                // A new source starts with no active or staging generation, so the first
                // generation it opens is number 1.
                sourceDao.insertSource(
                    SourceEntity(
                        sourceId = descriptor.id.value,
                        displayName = descriptor.displayName,
                        sourceType = descriptor.type.name,
                        credentialRef = credentialRef,
                        activeGeneration = null,
                        stagingGeneration = null,
                        nextGeneration = 1,
                        refreshState = STATE_IDLE,
                        deletionPending = false,
                        transportSecurity = descriptor.transportSecurity?.name,
                    ),
                )
            } else {
                // Re-registration must not revive a source that prepareDelete has already flagged.
                check(!existing.deletionPending) { "A source pending deletion cannot be registered" }
                // Stored catalogue rows are tied to one type, so a type change needs a delete
                // followed by a new registration.
                check(existing.sourceType == descriptor.type.name) { "A source type cannot change in place" }
                // A null credentialRef keeps the stored reference, so a descriptor-only update
                // does not drop the credential.
                val rows =
                    sourceDao.updateDescriptor(
                        sourceId = descriptor.id.value,
                        displayName = descriptor.displayName,
                        sourceType = descriptor.type.name,
                        credentialRef = credentialRef ?: existing.credentialRef,
                        transportSecurity = descriptor.transportSecurity?.name,
                    )
                // The row was found earlier in this transaction, so any count other than 1 aborts
                // and rolls back.
                check(rows == 1) { "Source descriptor update failed" }
            }
            // Clear-then-insert makes the stored capabilities exactly the descriptor's set,
            // dropping any the descriptor no longer lists.
            sourceDao.clearCapabilities(descriptor.id.value)
            // Sorting by enum name makes the insert order the same on every call, whatever order
            // the set iterates in.
            sourceDao.putCapabilities(
                descriptor.capabilities.sortedBy { it.name }.map {
                    SourceCapabilityEntity(
                        sourceId = descriptor.id.value,
                        capability = it.name,
                    )
                },
            )
        }
    }

    // Insert-only variant: it returns false and writes nothing if any row exists for the id,
    // including one pending deletion.
    override suspend fun registerNew(
        descriptor: SourceDescriptor,
        credentialRef: String?,
    ): Boolean {
        require(descriptor.isAdvertised) { "Unsupported source types cannot be registered" }
        return database.withTransaction {
            if (sourceDao.source(descriptor.id.value) != null) {
                return@withTransaction false
            }
            sourceDao.insertSource(
                SourceEntity(
                    sourceId = descriptor.id.value,
                    displayName = descriptor.displayName,
                    sourceType = descriptor.type.name,
                    credentialRef = credentialRef,
                    activeGeneration = null,
                    stagingGeneration = null,
                    nextGeneration = 1,
                    refreshState = STATE_IDLE,
                    deletionPending = false,
                    transportSecurity = descriptor.transportSecurity?.name,
                ),
            )
            // No clearCapabilities call is needed here, because the source row was created in this
            // transaction.
            sourceDao.putCapabilities(
                descriptor.capabilities.sortedBy { it.name }.map {
                    SourceCapabilityEntity(
                        sourceId = descriptor.id.value,
                        capability = it.name,
                    )
                },
            )
            true
        }
    }

    // Rebuilds the descriptor from stored enum names; valueOf throws IllegalArgumentException if a
    // stored name no longer matches an enum constant.
    override suspend fun descriptor(sourceId: SourceId): SourceDescriptor? =
        database.withTransaction {
            // Returns null when visibleSource finds no row for the id.
            val source = sourceDao.visibleSource(sourceId.value) ?: return@withTransaction null
            SourceDescriptor(
                id = sourceId,
                displayName = source.displayName,
                type = SourceType.valueOf(source.sourceType),
                capabilities =
                    sourceDao.capabilities(sourceId.value)
                        .map { SourceCapability.valueOf(it) }
                        .toSet(),
                transportSecurity = source.transportSecurity?.let(SourceTransportSecurity::valueOf),
            )
        }

    // Same descriptor rebuild as descriptor(), plus the parsed credential reference and both
    // generation pointers, all read in one transaction.
    override suspend fun binding(sourceId: SourceId): SourceBinding? =
        database.withTransaction {
            val source = sourceDao.visibleSource(sourceId.value) ?: return@withTransaction null
            SourceBinding(
                descriptor =
                    SourceDescriptor(
                        id = sourceId,
                        displayName = source.displayName,
                        type = SourceType.valueOf(source.sourceType),
                        capabilities =
                            sourceDao.capabilities(sourceId.value)
                                .map { SourceCapability.valueOf(it) }
                                .toSet(),
                        transportSecurity = source.transportSecurity?.let(SourceTransportSecurity::valueOf),
                    ),
                credentialRef = source.credentialRef?.let(CredentialRef::parse),
                activeGeneration = source.activeGeneration?.let { SourceGeneration(sourceId, it) },
                stagingGeneration = source.stagingGeneration?.let { SourceGeneration(sourceId, it) },
            )
        }

    // Reports Idle both for an idle source and for an id that visibleSource does not return.
    override suspend fun refreshState(sourceId: SourceId): RefreshState =
        database.withTransaction {
            val source = sourceDao.visibleSource(sourceId.value) ?: return@withTransaction RefreshState.Idle
            source.toPointers(sourceId).refreshState
        }

    // Opens a new staging generation: it inserts the generation row and then claims the staging
    // pointer on the source row.
    override suspend fun beginStaging(sourceId: SourceId): SourceGeneration =
        database.withTransaction {
            val source =
                sourceDao.visibleSource(sourceId.value)
                    ?: error("Source is not registered")
            // GenerationPointers.beginStaging picks the generation number and the advanced
            // nextGeneration counter.
            val (generation, updatedPointers) = source.toPointers(sourceId).beginStaging()
            // The generation row is inserted before the claim. If the claim fails, the exception
            // rolls back this insert too.
            sourceDao.insertGeneration(
                SourceGenerationEntity(
                    sourceId = sourceId.value,
                    generation = generation.value,
                    state = STATE_STAGING,
                    createdAtUtc = nowUtc(),
                ),
            )
            val rows =
                sourceDao.claimStaging(
                    sourceId = sourceId.value,
                    generation = generation.value,
                    nextGeneration = updatedPointers.nextGeneration,
                    refreshState = STATE_STAGING,
                )
            // Zero updated rows means the claim did not take, and the whole call rolls back.
            check(rows == 1) { "A staging generation is already open" }
            generation
        }

    // Writes one catalogue batch into the open staging generation; it can be called many times for
    // one generation.
    override suspend fun stage(batch: SourceCatalogueBatch) =
        database.withTransaction {
            val sourceId = batch.generation.sourceId.value
            val generationValue = batch.generation.value
            val source = sourceDao.visibleSource(sourceId) ?: error("Source is not registered")
            // A batch for an older, cancelled or already-ready generation is rejected, so writes
            // only ever land in the current staging generation.
            check(source.stagingGeneration == generationValue && source.refreshState == STATE_STAGING) {
                "Catalogue writes require the current staging generation"
            }
            // Locator rows are collected from channels, VOD items, series detail locators and
            // episodes in that order.
            val locatorRefs =
                batch.channels.map { it.playbackLocatorRef } +
                    batch.vodItems.map { it.playbackLocatorRef } +
                    batch.seriesItems.map { it.detailsLocatorRef } +
                    batch.episodes.map { it.playbackLocatorRef }
            // distinctBy keeps the first row per reference. If a channel and an episode share
            // reference x, one locator row with kind from the source check is written.
            sourceDao.putLocators(
                locatorRefs.map {
                    PlaybackLocatorEntity(
                        sourceId = sourceId,
                        generation = generationValue,
                        locatorRef = it.value,
                        locatorKind = if (sourceId == FIXTURE_SOURCE_ID) FIXTURE_LOCATOR_KIND else OPAQUE_LOCATOR_KIND,
                    )
                }.distinctBy { it.locatorRef },
            )
            sourceDao.putGroups(
                batch.groups.map {
                    ChannelGroupEntity(
                        sourceId = sourceId,
                        generation = generationValue,
                        id = it.id.stableKey,
                        name = it.name,
                        sortOrder = it.sortOrder,
                    )
                },
            )
            sourceDao.putChannels(
                batch.channels.map {
                    ChannelEntity(
                        sourceId = sourceId,
                        generation = generationValue,
                        id = it.id.stableKey,
                        name = it.name,
                        groupId = it.groupId.stableKey,
                        playbackLocatorRef = it.playbackLocatorRef.value,
                        artworkUri = it.artworkReference,
                        channelNumber = it.channelNumber,
                        containerExtension = it.containerExtension,
                        catchUpAvailable = it.catchUpAvailable,
                        catchUpDays = it.catchUpDays,
                    )
                },
            )
            // Aliases carried on each channel become rows mapped to that channel.
            val derivedAliases =
                batch.channels.flatMap { channel ->
                    channel.aliases.map { alias ->
                        ChannelAliasEntity(
                            sourceId = sourceId,
                            generation = generationValue,
                            aliasKind = alias.kind.name,
                            aliasHash = alias.hash,
                            channelId = channel.id.stableKey,
                        )
                    }
                }
            // Stand-alone alias assignments map an alias to a channel by id.
            val explicitAliases =
                batch.channelAliases.map { aliasAssignment ->
                    ChannelAliasEntity(
                        sourceId = sourceId,
                        generation = generationValue,
                        aliasKind = aliasAssignment.alias.kind.name,
                        aliasHash = aliasAssignment.alias.hash,
                        channelId = aliasAssignment.channelId.stableKey,
                    )
                }
            // Dedup on (kind, hash) keeps the first entry. Derived aliases come first, so if a
            // channel alias and an explicit assignment share a key, the channel's own mapping
            // wins.
            sourceDao.putChannelAliases((derivedAliases + explicitAliases).distinctBy { it.aliasKind to it.aliasHash })
            // A programme's channel key is taken from its id, not from a separate field.
            sourceDao.putProgrammes(
                batch.programmes.map {
                    ProgrammeEntity(
                        sourceId = sourceId,
                        generation = generationValue,
                        id = it.id.stableKey,
                        channelId = it.id.channelId.stableKey,
                        startUtc = it.startUtc,
                        endUtc = it.endUtc,
                        title = it.title,
                        description = it.description,
                        category = it.category,
                        episodeNumber = it.episodeNumber,
                        rating = it.rating,
                        language = it.language,
                    )
                },
            )
            sourceDao.putMediaCategories(
                batch.mediaCategories.map {
                    MediaCategoryEntity(
                        sourceId = sourceId,
                        generation = generationValue,
                        kind = it.id.kind.name,
                        id = it.id.stableKey,
                        name = it.name,
                        parentStableKey = it.parentStableKey,
                        sortOrder = it.sortOrder,
                    )
                },
            )
            sourceDao.putVodItems(
                batch.vodItems.map {
                    // categoryKind is fixed to VOD here and SERIES for series rows, whatever kind
                    // the batch's category ids carry.
                    VodItemEntity(
                        sourceId = sourceId,
                        generation = generationValue,
                        id = it.id.stableKey,
                        categoryKind = "VOD",
                        categoryId = it.categoryId.stableKey,
                        name = it.name,
                        playbackLocatorRef = it.playbackLocatorRef.value,
                        artworkUri = it.artworkReference,
                        containerExtension = it.containerExtension,
                        releaseYear = it.releaseYear,
                        durationSeconds = it.durationSeconds,
                        genre = it.genre,
                        rating = it.rating,
                        synopsis = it.synopsis,
                    )
                },
            )
            sourceDao.putSourceSeries(
                batch.seriesItems.map {
                    SourceSeriesEntity(
                        sourceId = sourceId,
                        generation = generationValue,
                        id = it.id.stableKey,
                        categoryKind = "SERIES",
                        categoryId = it.categoryId.stableKey,
                        name = it.name,
                        detailsLocatorRef = it.detailsLocatorRef.value,
                        artworkUri = it.artworkReference,
                        releaseYear = it.releaseYear,
                        genre = it.genre,
                        rating = it.rating,
                        synopsis = it.synopsis,
                    )
                },
            )
            sourceDao.putSourceSeasons(
                batch.seasons.map {
                    SourceSeasonEntity(
                        sourceId = sourceId,
                        generation = generationValue,
                        seriesId = it.id.seriesId.stableKey,
                        id = it.id.stableKey,
                        seasonNumber = it.seasonNumber,
                        name = it.name,
                        episodeCount = it.episodeCount,
                    )
                },
            )
            sourceDao.putSourceEpisodes(
                batch.episodes.map {
                    SourceEpisodeEntity(
                        sourceId = sourceId,
                        generation = generationValue,
                        seriesId = it.id.seasonId.seriesId.stableKey,
                        seasonId = it.id.seasonId.stableKey,
                        id = it.id.stableKey,
                        episodeNumber = it.episodeNumber,
                        title = it.title,
                        playbackLocatorRef = it.playbackLocatorRef.value,
                        containerExtension = it.containerExtension,
                        durationSeconds = it.durationSeconds,
                        releaseYear = it.releaseYear,
                        rating = it.rating,
                        synopsis = it.synopsis,
                    )
                },
            )
        }

    // Looks up which channel an alias maps to in the given generation and rebuilds the key as a
    // ChannelId under that generation's source; null when no mapping is found.
    override suspend fun stagedChannelId(
        generation: SourceGeneration,
        alias: ChannelAlias,
    ): ChannelId? =
        sourceDao.stagedChannelId(
            sourceId = generation.sourceId.value,
            generation = generation.value,
            aliasKind = alias.kind.name,
            aliasHash = alias.hash,
        )?.let { ChannelId(generation.sourceId, it) }

    override suspend fun stagedChannelHasArtwork(
        generation: SourceGeneration,
        channelId: ChannelId,
    ): Boolean {
        // The channel must belong to the same source as the generation; otherwise this throws
        // before any database access.
        require(channelId.sourceId == generation.sourceId) { "Artwork belongs to another source" }
        return database.withTransaction {
            // Allowed only while the generation is the source's current staging generation.
            requireCurrentStagingGeneration(generation)
            // True when the DAO returns a non-null artwork reference for the channel.
            sourceDao.stagedArtworkReference(
                sourceId = generation.sourceId.value,
                generation = generation.value,
                channelKey = channelId.stableKey,
            ) != null
        }
    }

    override suspend fun fillStagedArtwork(
        generation: SourceGeneration,
        channelId: ChannelId,
        artworkReference: String,
    ): Boolean {
        require(channelId.sourceId == generation.sourceId) { "Artwork belongs to another source" }
        return database.withTransaction {
            requireCurrentStagingGeneration(generation)
            // True only when exactly one channel row was updated; otherwise false.
            sourceDao.fillStagedArtwork(
                sourceId = generation.sourceId.value,
                generation = generation.value,
                channelId = channelId.stableKey,
                artworkReference = artworkReference,
            ) == 1
        }
    }

    // Gathers every playback and artwork reference in a generation. The linked sets drop
    // duplicates and keep first-seen order.
    override suspend fun secureReferences(generation: SourceGeneration): GenerationSecureReferences {
        val locatorRefs =
            sourceDao.locatorReferences(
                sourceId = generation.sourceId.value,
                generation = generation.value,
            ).mapTo(linkedSetOf(), PlaybackLocatorRef::parse)
        // Channel, VOD and series artwork lists are joined before parsing, so a reference shared
        // across them appears once.
        val artworkRefs =
            (
                sourceDao
                    .artworkReferences(
                        sourceId = generation.sourceId.value,
                        generation = generation.value,
                    ) + sourceDao.vodArtworkReferences(
                    sourceId = generation.sourceId.value,
                    generation = generation.value,
                ) + sourceDao.seriesArtworkReferences(
                    sourceId = generation.sourceId.value,
                    generation = generation.value,
                )
            ).mapTo(linkedSetOf(), ArtworkLocatorRef::parse)
        return GenerationSecureReferences(
            playback = locatorRefs,
            artwork = artworkRefs,
        )
    }

    // Returns null when the source is not visible, has no active generation, or the DAO has no
    // details locator for the series.
    override suspend fun activeSeriesDetailsLocator(
        sourceId: SourceId,
        seriesId: SeriesId,
    ): ActiveSeriesDetailsLocator? {
        // Throws IllegalArgumentException before the transaction when the series id belongs to
        // another source.
        require(seriesId.sourceId == sourceId) { "Series belongs to another source" }
        return database.withTransaction {
            val source = sourceDao.visibleSource(sourceId.value) ?: return@withTransaction null
            val generation = source.activeGeneration ?: return@withTransaction null
            val locator =
                sourceDao.activeSeriesDetailsLocator(
                    sourceId = sourceId.value,
                    seriesId = seriesId.stableKey,
                ) ?: return@withTransaction null
            // The returned generation is the one read in this same transaction, so it pairs with
            // the locator that was read.
            ActiveSeriesDetailsLocator(
                generation = SourceGeneration(sourceId, generation),
                reference = PlaybackLocatorRef.parse(locator),
            )
        }
    }

    // Validates a fully staged generation and moves both the generation row and the source row to
    // READY.
    override suspend fun markStagingReady(generation: SourceGeneration) =
        database.withTransaction {
            val sourceId = generation.sourceId.value
            val generationValue = generation.value
            val source = sourceDao.visibleSource(sourceId) ?: error("Source is not registered")
            // The pointer transition's return value is discarded; the rows are changed directly by
            // the two state updates at the end.
            source.toPointers(generation.sourceId).markReady(generation)
            // The required content depends on the capabilities now stored for the source.
            val capabilities =
                sourceDao.capabilities(sourceId).map { SourceCapability.valueOf(it) }.toSet()
            // With either live capability, the generation needs at least one group and one
            // channel.
            if (
                SourceCapability.M3U_LIVE in capabilities || SourceCapability.XTREAM_LIVE in capabilities
            ) {
                check(sourceDao.stagedGroupCount(sourceId, generationValue) > 0) {
                    "A live source generation requires at least one channel group"
                }
                check(sourceDao.stagedChannelCount(sourceId, generationValue) > 0) {
                    "A live source generation requires at least one channel"
                }
            }
            // With XTREAM_VOD and zero VOD items, this check throws IllegalStateException and
            // nothing is marked ready.
            if (SourceCapability.XTREAM_VOD in capabilities) {
                check(sourceDao.stagedMediaCategoryCount(sourceId, generationValue) > 0)
                check(sourceDao.stagedVodCount(sourceId, generationValue) > 0)
            }
            // Series needs media categories too; a source with both VOD and series checks the
            // category count twice.
            if (SourceCapability.XTREAM_SERIES in capabilities) {
                check(sourceDao.stagedMediaCategoryCount(sourceId, generationValue) > 0)
                check(sourceDao.stagedSeriesCount(sourceId, generationValue) > 0)
            }
            // Any row counted as missing its locator blocks readiness.
            check(sourceDao.missingLocatorCount(sourceId, generationValue) == 0) {
                "A channel is missing its playback locator reference"
            }
            // The generation row and the source row must each change exactly one row, so the two
            // states cannot diverge.
            check(
                sourceDao.updateGenerationState(
                    sourceId = sourceId,
                    generation = generationValue,
                    refreshState = STATE_READY,
                ) == 1,
            )
            check(
                sourceDao.updateStagingState(
                    sourceId = sourceId,
                    generation = generationValue,
                    refreshState = STATE_READY,
                ) == 1,
            )
        }

    // Promotes a READY generation to active and returns a receipt with both the new and the
    // previous active generation.
    override suspend fun activate(generation: SourceGeneration): ActivationReceipt =
        database.withTransaction {
            val sourceId = generation.sourceId.value
            val generationValue = generation.value
            val source = sourceDao.visibleSource(sourceId) ?: error("Source is not registered")
            // Read before the update so the receipt can still name the generation being replaced.
            // For example, active 3 and activating 4 gives a receipt of (4, 3).
            val previousActive = source.activeGeneration?.let { SourceGeneration(generation.sourceId, it) }
            // The pointer transition's return value is discarded; the source row is updated by
            // sourceDao.activate below.
            source.toPointers(generation.sourceId).activate(generation)
            // The generation row itself must exist and be READY, not just the source's pointer.
            val stagedEntity =
                checkNotNull(sourceDao.generation(sourceId, generationValue)) { "Only a ready generation can be activated" }
            check(stagedEntity.state == STATE_READY) { "Only a ready generation can be activated" }
            check(
                sourceDao.updateGenerationState(
                    sourceId = sourceId,
                    generation = generationValue,
                    refreshState = STATE_ACTIVE,
                ) == 1,
            )
            val rows =
                sourceDao.activate(
                    sourceId = sourceId,
                    generation = generationValue,
                    refreshState = STATE_ACTIVE,
                )
            check(rows == 1)
            // Runs after the pointer switch, with the new active number passed in.
            sourceDao.deleteInactiveGenerations(
                sourceId = sourceId,
                activeGeneration = generationValue,
            )
            ActivationReceipt(generation, previousActive)
        }

    // Abandons a staging generation and returns the source to ACTIVE if an active generation
    // remains, or to IDLE if not.
    override suspend fun cancelStaging(generation: SourceGeneration) =
        database.withTransaction {
            val sourceId = generation.sourceId.value
            val generationValue = generation.value
            // A source that visibleSource does not return is a silent no-op.
            val source = sourceDao.visibleSource(sourceId) ?: return@withTransaction
            val pointers = source.toPointers(generation.sourceId)
            val updatedPointers = pointers.cancel(generation)
            // The state is chosen from the pointers after cancel: active 2 gives ACTIVE, and no
            // active generation gives IDLE.
            val state = if (updatedPointers.activeGeneration == null) STATE_IDLE else STATE_ACTIVE
            check(
                sourceDao.clearStaging(
                    sourceId = sourceId,
                    generation = generationValue,
                    refreshState = state,
                ) == 1,
            )
            // The generation's rows are deleted only after the pointer is cleared in the same
            // transaction.
            sourceDao.deleteGeneration(sourceId, generationValue)
        }

    // Flags the source for deletion and deselects it, returning what is needed to finish: the
    // credential and both generation pointers.
    override suspend fun prepareDelete(sourceId: SourceId): SourceDeletionReceipt? =
        database.withTransaction {
            // Uses source() so a repeat call on an already flagged source still gets a receipt;
            // null only when no row exists.
            val source = sourceDao.source(sourceId.value) ?: return@withTransaction null
            // The flag is written only once, which makes repeat calls idempotent.
            if (!source.deletionPending) {
                check(sourceDao.markDeletionPending(sourceId.value) == 1) { "Source deletion could not be prepared" }
            }
            // ensureApplicationState runs before clearSelectedSource, so the selection is cleared
            // only after this call has run.
            userStateDao.ensureApplicationState(ApplicationUserStateEntity(selectedSourceId = null))
            userStateDao.clearSelectedSource(sourceId.value)
            // Built from the row read at the start of the transaction; the flag does not change
            // the pointers and credential it carries.
            source.toDeletionReceipt(sourceId)
        }

    // Runs outside a transaction; each stored id is parsed with SourceId.parse.
    override suspend fun pendingDeletionSourceIds(): List<SourceId> =
        sourceDao.pendingDeletionSourceIds().map(SourceId::parse)

    // Removes a flagged source. A missing row is a no-op, so a repeated completion does not fail.
    override suspend fun completeDelete(sourceId: SourceId) =
        database.withTransaction {
            val source = sourceDao.source(sourceId.value) ?: return@withTransaction
            // prepareDelete must have run first; an unflagged source throws and is kept.
            check(source.deletionPending) { "Source deletion must be prepared before completion" }
            check(sourceDao.deletePendingSource(sourceId.value) == 1) { "Source deletion could not be completed" }
        }

    // Maps the stored state string to RefreshState. Any string outside the three handled values
    // reads as Idle.
    private fun SourceEntity.toPointers(sourceId: SourceId): GenerationPointers =
        GenerationPointers(
            sourceId = sourceId,
            activeGeneration = activeGeneration,
            stagingGeneration = stagingGeneration,
            nextGeneration = nextGeneration,
            refreshState =
                when (refreshState) {
                    // STAGING and READY both point at the staging generation; a null
                    // stagingGeneration throws IllegalStateException. For example, READY with
                    // staging 5 gives Ready(generation 5).
                    STATE_STAGING -> RefreshState.Staging(SourceGeneration(sourceId, checkNotNull(stagingGeneration)))
                    STATE_READY -> RefreshState.Ready(SourceGeneration(sourceId, checkNotNull(stagingGeneration)))
                    // ACTIVE with no active generation number falls back to Idle instead of
                    // throwing.
                    STATE_ACTIVE ->
                        activeGeneration
                            ?.let { RefreshState.Active(SourceGeneration(sourceId, it)) }
                            ?: RefreshState.Idle
                    else -> RefreshState.Idle
                },
        )

    // Same guard as stage(): the generation must be the staging pointer and the state must still
    // be STAGING, not READY.
    private suspend fun requireCurrentStagingGeneration(generation: SourceGeneration) {
        val source =
            sourceDao.visibleSource(generation.sourceId.value)
                ?: error("Source is not registered")
        check(
            source.stagingGeneration == generation.value &&
                source.refreshState == STATE_STAGING,
        ) { "Artwork access requires the current staging generation" }
    }

    // Carries nullable fields through unchanged, so a source that never staged yields null
    // generations.
    private fun SourceEntity.toDeletionReceipt(sourceId: SourceId): SourceDeletionReceipt =
        SourceDeletionReceipt(
            sourceId = sourceId,
            credentialRef = credentialRef?.let(CredentialRef::parse),
            activeGeneration = activeGeneration?.let { SourceGeneration(sourceId, it) },
            stagingGeneration = stagingGeneration?.let { SourceGeneration(sourceId, it) },
        )

    // These strings are written to both the source refreshState column and the generation state
    // column, and toPointers reads them back.
    private companion object {
        const val OPAQUE_LOCATOR_KIND = "OPAQUE"
        const val STATE_ACTIVE = "ACTIVE"
        const val STATE_IDLE = "IDLE"
        const val STATE_READY = "READY"
        const val STATE_STAGING = "STAGING"
    }
}
