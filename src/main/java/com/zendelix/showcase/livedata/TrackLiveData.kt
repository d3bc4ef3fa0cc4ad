/*
 * Supplies a live Track to observers through OoiLiveData, backed by the shared RepositoryManager's
 * own-track and foreign-track repositories. The constructor passes the base class both
 * repositories, the optional id and arguments, and the broadcast filters from buildFilters, which
 * decide which sync and repository broadcasts concern this object. Changes to a track go through
 * modifyData, which returns a track rebuilt from a builder.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * intentFilters defaults to buildFilters(ooiId); a caller passing its own array replaces every
 * default filter, including the two sync reset ones.
 */
class TrackLiveData(
    application: Application,
    ooiId: String? = null,
    initialArgs: Bundle? = null,
    intentFilters: Array<IntentFilter> =
        buildFilters(ooiId)
) : OoiLiveData<Track>(
    application,
    RepositoryManager.instance(application).tracks,
    RepositoryManager.instance(application).foreignTracks,
    ooiId,
    initialArgs,
    intentFilters
) {

    /**
     * Hands block the builder from data.newBuilder() via also, then returns what build() produces;
     * block only configures the builder, and its result is ignored.
     */
    override fun modifyData(data: Track, block: (builder: OoiDetailedBuilder<*, *>) -> Unit): Track =
        data.newBuilder()
            .also(block)
            .build()

    companion object {
        // Sync resets plus changes of the given track, or of all tracks when no id is given
        private fun buildFilters(ooiId: String?): Array<IntentFilter> {
            // With an id, the update and delete filters for that id cover both the TRACKS and
            // FOREIGN_TRACKS repositories.
            return if (ooiId != null) {
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(
                        Repository.Type.TRACKS,
                        ooiId
                    ),
                    Repository.Broadcast.createDeleteIntentFilterFor(
                        Repository.Type.TRACKS,
                        ooiId
                    ),
                    Repository.Broadcast.createUpdateIntentFilterFor(
                        Repository.Type.FOREIGN_TRACKS,
                        ooiId
                    ),
                    Repository.Broadcast.createDeleteIntentFilterFor(
                        Repository.Type.FOREIGN_TRACKS,
                        ooiId
                    )
                )
            } else {
                // Without an id, "*" is passed as the id, and only the TRACKS repository is
                // covered; foreign tracks get no filters in this branch.
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(
                        Repository.Type.TRACKS,
                        "*"
                    ),
                    Repository.Broadcast.createDeleteIntentFilterFor(
                        Repository.Type.TRACKS,
                        "*"
                    )
                )
            }
        }
    }
}
