/*
 * Builds a plain scrolling list from the shared user LiveData. Every emission clears the list and
 * adds a title, a description and a button for each connected account. Observing with the view
 * lifecycle owner stops the updates once the view is destroyed.
 */
package com.zendelix.showcase.modules

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.livedata.UserLiveData

/**
 * The signed-in user's connected accounts: each with its title, description and whether it is
 * connected; one that is not opens its page to connect it.
 */
class ConnectedAccountsScreen : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        UserLiveData.factory.getInstance(requireActivity().application).observe(viewLifecycleOwner) { user ->
            list.removeAllViews()
            // A signed-out user, or one without connected accounts, leaves the list empty.
            user?.connectedAccounts?.forEach { account ->
                list.addView(TextView(requireContext()).apply { text = account.title })
                list.addView(TextView(requireContext()).apply { text = account.description })
                list.addView(Button(requireContext()).apply {
                    text = if (account.isConnected) "Connected" else "Connect"
                    // The button is disabled for accounts already connected and for those without
                    // a URL, so the click handler runs only when buttonUrl is non-null.
                    isEnabled = !account.isConnected && account.buttonUrl != null
                    // Opens the account's page in whichever app handles the view intent.
                    setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(account.buttonUrl))) }
                })
            }
        }
        return ScrollView(requireContext()).apply { addView(list) }
    }

    companion object {
        @JvmStatic
        fun newInstance(): ModuleFragment = ConnectedAccountsScreen()
    }
}
