/*
 * Helpers over the SDK's User: counts of locally held content per repository type, permissions by
 * object type, the display name, and whether a membership counts as Pro Plus. Stats ignores the
 * user it is built for and counts whatever the device's repositories hold. Each Stats property
 * asks RepositoryManager afresh, so nothing is cached.
 */
package com.zendelix.showcase.helpers

import android.content.Context
import com.zendelix.sdk.api.sync.Repository.Type
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.utils.MembershipUtils

object UserUtils {

    /** The membership level of Pro Plus; a paid membership at or above it is Pro Plus. */
    private const val PRO_PLUS_LEVEL = 2

    /** How much of the signed-in user's content this device holds. */
    class Stats internal constructor(private val repositories: RepositoryManager) {
        /**
         * Every count is read on access, so two reads can differ if a sync ran in between.
         */
        val toursCount get() = count(Type.TOURS)
        val plansCount get() = count(Type.PLANS)
        val tracksCount get() = count(Type.TRACKS)
        val poisCount get() = count(Type.POIS)
        val facilityLocationsCount get() = count(Type.FACILITY_LOCATIONS)
        val facilityTasksCount get() = count(Type.FACILITY_TASKS)
        val conditionsCount get() = count(Type.CONDITIONS)
        val imagesCount get() = count(Type.IMAGES)
        val listsCount get() = count(Type.LISTS)

        private fun count(type: Type) = repositories.repository(type).count
    }

    /** The stats of [user], whose content the repositories hold. */
    @JvmStatic
    fun stats(@Suppress("UNUSED_PARAMETER") user: User, context: Context) = Stats(RepositoryManager.instance(context))

    /**
     * An object type with no entry in the user's permission map yields an empty collection, never
     * null.
     */
    @JvmStatic
    fun permissions(user: User, type: OoiType): Collection<Permission> = user.permissions[type].orEmpty()

    /** The object that stands for [user], e.g. for the user's profile image. */
    @JvmStatic
    fun userIdObject(user: User?): IdObject? = user

    @JvmStatic
    fun displayName(user: User): String? = user.displayName

    /**
     * Both checks must pass: pro access at level 1 gives false, pro access at level 2 gives true,
     * and a level of 3 without pro access gives false.
     */
    @JvmStatic
    fun isProPlus(membership: User.Membership): Boolean = MembershipUtils.hasProAccess(membership) && membership.level >= PRO_PLUS_LEVEL
}
