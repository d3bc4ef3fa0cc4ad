/*
 * Checks the my-page screen: the header and the cards of additional buttons, both inside a
 * launched MainActivity and as single views bound directly. sync seeds the device state by writing
 * a last complete sync time and entries into per-repository shared preferences, and user builds
 * users from JSON. bound sets a listener that records each MyPageAction and then binds the view to
 * a user and a sync status. labels, badge and click find buttons in a card's additionalButtonsView
 * by their label text. Results that arrive later are awaited with idleUntil before they are
 * checked.
 */
package com.zendelix.showcase.community.mypage

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.zendelix.await
import com.zendelix.backend.ApiBackend
import com.zendelix.idleUntil
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.cards.CardSection
import com.zendelix.showcase.community.mypage.views.MyAccountAdditionalButtonsCardSection
import com.zendelix.showcase.community.mypage.views.MyActivityAdditionalButtonsCardSection
import com.zendelix.showcase.community.mypage.views.MyBookmarksAdditionalButtonsCardSection
import com.zendelix.showcase.community.mypage.views.MyCommunityAdditionalButtonsCardSection
import com.zendelix.showcase.community.mypage.views.MyContentAdditionalButtonsCardSection
import com.zendelix.showcase.community.mypage.views.MyPageHeaderView
import com.zendelix.showcase.formatting.ValueFormatter
import com.zendelix.showcase.login.LoginFragment
import com.zendelix.showcase.modules.OfflineStorageScreen
import de.alpstein.alpregio.Schwarzwald.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MyPageTest {

    /**
     * Wrapping the application in the app theme gives the views built directly in these tests the
     * same theme they would get inside the activity.
     */
    private val context: Context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
    private val backend = ApiBackend().apply { connect(RuntimeEnvironment.getApplication()) }
    private val oa = OAX(RuntimeEnvironment.getApplication())
    /**
     * A finished sync with a set time and no sync running; bound uses it unless a test passes
     * another status.
     */
    private val synced = SyncStatus("2026-12-01T10:00:00Z", false)

    @After
    fun stop() = backend.close()

    /** What a completed sync leaves on the device: [counts] objects in each named repository. */
    private fun sync(vararg counts: Pair<String, Int>) {
        // The stored time equals the one in synced, so the device state agrees with the status the
        // views are bound to.
        oa.context.getSharedPreferences("sync", 0).edit().putString("last_complete_sync", synced.lastCompleteSyncTimestamp).commit()
        for ((repository, count) in counts) {
            val editor = oa.context.getSharedPreferences("repository_$repository", 0).edit()
            // Each repository gets count entries keyed id0, id1 and so on, each an empty JSON
            // object; for example tours to 3 writes id0 to id2.
            repeat(count) { editor.putString("id$it", "{}") }
            // commit writes synchronously, so the entries are in place before any view reads them.
            editor.commit()
        }
    }

    /**
     * The given fields are appended after an id and a first name, and an empty string adds
     * nothing, so user("") builds a minimal user.
     */
    private fun user(json: String) = ObjectMappers.getSharedValidatingMapper().readValue("""{"id":"1","firstName":"Anna"${if (json.isEmpty()) "" else ",$json"}}""", User::class.java)

    /**
     * Every view passed here must implement MyPageSection or the cast fails; without a list, the
     * listener drops the actions.
     */
    private fun <T : View> T.bound(user: User?, syncStatus: SyncStatus = synced, actions: MutableList<MyPageAction>? = null): T = apply {
        (this as MyPageSection).setListener { actions?.add(it) }
        bind(oa, Glide.with(context), ValueFormatter(), user, syncStatus)
    }

    /**
     * Labels are read in child order, so the expected lists in the tests also check the order of
     * the buttons.
     */
    private fun labels(card: CardSection) = (0 until card.additionalButtonsView.childCount).map {
        card.additionalButtonsView.getChildAt(it).findViewById<TextView>(R.id.button_label).text.toString()
    }

    /**
     * Returns null when the badge view is invisible or gone; first throws when no button has the
     * label.
     */
    private fun badge(card: CardSection, label: String) = (0 until card.additionalButtonsView.childCount)
        .map { card.additionalButtonsView.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.button_label).text == label }
        .findViewById<TextView>(R.id.button_badge).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /**
     * first throws when no button carries the label, so a missing button fails the test here.
     */
    private fun click(card: CardSection, label: String) = (0 until card.additionalButtonsView.childCount)
        .map { card.additionalButtonsView.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.button_label).text == label }.performClick()

    /**
     * single throws unless exactly one child of the sections container is of type T.
     */
    private inline fun <reified T : View> MainActivity.section(): T =
        findViewById<ViewGroup>(R.id.my_page_sections).let { sections -> (0 until sections.childCount).map(sections::getChildAt).filterIsInstance<T>().single() }

    @Test
    fun guestSeesTheSignUpCardAndTheGuestCardsFromTheStart() {
        // No log-in has happened in this test, so the page is built for a guest.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val header = activity.section<MyPageHeaderView>()

        assertEquals(View.VISIBLE, header.signupCard!!.visibility)
        assertEquals(View.GONE, header.usernameLayout!!.visibility)
        assertEquals(View.GONE, header.statsLayout!!.visibility)
        assertEquals(listOf("My tours", "My plans", "My tracks", "My points of interest", "My downloads"),
            labels(activity.section<MyContentAdditionalButtonsCardSection>()))
        assertEquals(listOf("My map", "Collections"), labels(activity.section<MyBookmarksAdditionalButtonsCardSection>()))
        assertEquals(listOf("Challenges", "Groups", "Pro benefits"), labels(activity.section<MyCommunityAdditionalButtonsCardSection>()))
        assertEquals(View.GONE, activity.section<MyActivityAdditionalButtonsCardSection>().visibility)
        assertEquals(View.GONE, activity.section<MyAccountAdditionalButtonsCardSection>().visibility)

        // The host logs an action whose screen the program does not hold, and opens the log-in.
        click(activity.section<MyBookmarksAdditionalButtonsCardSection>(), "Collections")
        assertTrue(ShadowLog.getLogsForTag("MyPageFragment").any { it.msg == "No screen for OPEN_BASKET_RECOMMENDED" })
        header.signupButton!!.performClick()
        // Running the pending transactions makes the log-in screen's arrival visible at once, and
        // it is then the only fragment.
        activity.supportFragmentManager.executePendingTransactions()
        assertTrue(activity.supportFragmentManager.fragments.single() is LoginFragment)
    }

    @Test
    fun signedInUserSeesCountsAndTheCardsOfAMember() {
        // Sync state is written before the log-in and the launch, so the header counts come from
        // it: two tracks, three tours, one list and four followers.
        sync("tracks" to 2, "tours" to 3, "lists" to 1, "social_followers" to 4, "purchases" to 1)
        assertTrue(oa.community().user().login("Anna", "secret").await()!!.isSuccess)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val header = activity.section<MyPageHeaderView>()
        // Waiting until the follower count reads 4 lets the binding finish before the other fields
        // are read.
        idleUntil { header.followerCountText!!.text == "4" }

        assertEquals("Anna", header.usernameText!!.text.toString())
        assertEquals(View.GONE, header.signupCard!!.visibility)
        // No following repository was written, so that count shows 0 once a sync exists, unlike
        // the '-' shown when no sync has completed.
        assertEquals(listOf("2", "3", "1", "0"), listOf(header.tracksCountText, header.routesCountText, header.collectionsCountText, header.followingCountText).map { it!!.text.toString() })
        // The stand-in's users are not paid: no pro icon.
        assertTrue(header.usernameText!!.compoundDrawablesRelative.all { it == null })
        val content = activity.section<MyContentAdditionalButtonsCardSection>()
        // A signed-in user gets Conditions and My images in addition to the guest's content
        // buttons.
        assertEquals(listOf("My tours", "My plans", "My tracks", "My points of interest", "Conditions", "My images", "My downloads"), labels(content))
        // My tours shows the tours count as its badge, while My plans shows no visible badge.
        assertEquals("3" to null, badge(content, "My tours") to badge(content, "My plans"))
        assertEquals(listOf("Recently viewed", "Contributions"), labels(activity.section<MyActivityAdditionalButtonsCardSection>()))
        assertEquals(listOf("Challenges", "Groups", "Team activities"), labels(activity.section<MyCommunityAdditionalButtonsCardSection>()))
        val account = activity.section<MyAccountAdditionalButtonsCardSection>()
        // The account card fills its buttons only after a delay, so the test waits for them before
        // reading the labels.
        idleUntil { account.additionalButtonsView.childCount > 0 }
        assertEquals(listOf("My payments", "Purchases", "Pro benefits"), labels(account))
        val bookmarks = activity.section<MyBookmarksAdditionalButtonsCardSection>()
        // The bookmarks card reaches its final three buttons only after a delay, so the test waits
        // for the whole list.
        idleUntil { labels(bookmarks) == listOf("My map", "Collections", "For you") }

        click(account, "My payments")
        activity.supportFragmentManager.executePendingTransactions()
        // After close and the pending transactions run, the title goes back to the app name.
        assertEquals("Membership", activity.title)
        activity.close()
        activity.supportFragmentManager.executePendingTransactions()
        assertEquals(activity.getString(R.string.app_name), activity.title)
        click(activity.section<MyContentAdditionalButtonsCardSection>(), "My downloads")
        activity.supportFragmentManager.executePendingTransactions()
        assertTrue(activity.supportFragmentManager.fragments.single() is OfflineStorageScreen)
    }

    @Test
    fun headerShowsProIconsOnlyForAPaidMembershipAndHyphensBeforeASync() {
        // The header is built directly and bound several times, so each bind must replace what the
        // previous one set.
        val header = MyPageHeaderView(context, null)
        header.bound(user(""""membership":{"level":2,"isProUser":true}"""))
        // The end drawable, index 2 of compoundDrawablesRelative, holds the pro icon: levels 2 and
        // 1 give icons with different constant states, and a user who is not pro gets none.
        assertNotNull(header.usernameText!!.compoundDrawablesRelative[2])
        val proPlus = header.usernameText!!.compoundDrawablesRelative[2]
        header.bound(user(""""membership":{"level":1,"isProUser":true}"""))
        assertTrue(header.usernameText!!.compoundDrawablesRelative[2].constantState != proPlus.constantState)
        // With a blank first name the header shows displayName, and a status without a last sync
        // time shows '-' for the counts.
        header.bound(user(""""membership":{"level":2,"isProUser":false},"displayName":"A. B.","firstName":" """"), SyncStatus(null, false))
        assertNull(header.usernameText!!.compoundDrawablesRelative[2])
        assertEquals("A. B.", header.usernameText!!.text.toString())
        assertEquals("-", header.tracksCountText!!.text.toString())

        // A guest's sign-up tap reaches the listener, but not while a sync runs.
        val actions = mutableListOf<MyPageAction>()
        // The first tap comes while a sync runs and reports nothing; the second, with the sync
        // done, reports OPEN_LOGIN once.
        header.bound(null, SyncStatus(null, true), actions).signupButton!!.performClick()
        header.bound(null, synced, actions).signupButton!!.performClick()
        assertEquals(listOf(MyPageAction.OPEN_LOGIN), actions)
    }

    @Test
    fun contentButtonsFollowPermissionsAndClicksReportTheirAction() {
        val actions = mutableListOf<MyPageAction>()
        val content = MyContentAdditionalButtonsCardSection(context, null)
            .bound(user(""""permissions":{"facility":["CREATE_OF"],"task":[]}"""), actions = actions)
        assertEquals(listOf("My tours", "My plans", "My tracks", "My points of interest", "Facility locations", "Conditions", "My images", "My downloads"), labels(content))
        click(content, "Facility locations")
        click(content, "My downloads")
        // Clicks report their actions in order through the listener that bound set.
        assertEquals(listOf(MyPageAction.OPEN_FACILITY_LOCATIONS, MyPageAction.OPEN_DOWNLOADS), actions)
    }

    @Test
    fun bookmarksKeepTheForYouButtonAndCountTheMapOnceSynced() {
        sync("my_map" to 5)
        val actions = mutableListOf<MyPageAction>()
        // Binding first without a user and then with one checks that the For you button added by
        // bindForYou survives a rebind.
        val bookmarks = MyBookmarksAdditionalButtonsCardSection(context, null).bound(null, actions = actions)
        bookmarks.bindForYou(oa, Glide.with(context), ValueFormatter(), ForYouAnswer())
        bookmarks.bound(user(""), actions = actions)
        assertEquals(listOf("My map", "Collections", "For you"), labels(bookmarks))
        // sync wrote five my_map entries, and the My map badge shows that count once it has been
        // read.
        idleUntil { badge(bookmarks, "My map") == "5" }
        click(bookmarks, "Collections")
        click(bookmarks, "For you")
        assertEquals(listOf(MyPageAction.OPEN_BASKETS, MyPageAction.OPEN_FOR_YOU), actions)
    }

    @Test
    fun accountAndActivityCardsAreBuiltOnceAndReportTheirActions() {
        val actions = mutableListOf<MyPageAction>()
        // The card is bound twice in a row, yet one set of buttons is left, not two.
        val activityCard = MyActivityAdditionalButtonsCardSection(context, null).bound(user(""), actions = actions)
        activityCard.bound(user(""), actions = actions)
        assertEquals(listOf("Recently viewed", "Contributions"), labels(activityCard))
        val account = MyAccountAdditionalButtonsCardSection(context, null).bound(user(""), actions = actions)
        idleUntil { account.additionalButtonsView.childCount > 0 }
        // Here the card shows two buttons, whereas the launched page, with one synced purchase,
        // also listed Purchases.
        assertEquals(listOf("My payments", "Pro benefits"), labels(account))
        click(activityCard, "Contributions")
        click(account, "My payments")
        assertEquals(listOf(MyPageAction.OPEN_COMMENTS, MyPageAction.OPEN_MEMBERSHIP_PAGE), actions)
        // Signed out, then in again on the same views.
        activityCard.bound(null).bound(user(""))
        account.bound(null).bound(user(""))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(activityCard.visibility, account.visibility))
    }
}
