/*
 * Builds a fragment whose arguments carry the SDK's lost-password URL under "url" and a title
 * under "module_title", and whose handleUrl passes every URL to openUrl and returns true.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import com.zendelix.navigation.R
import com.zendelix.sdk.OAX

class PasswordResetFragment : WebViewModuleFragment() {

    override fun handleUrl(url: String?): Boolean {
        openUrl(url)
        return true
    }

    companion object {
        @JvmStatic
        fun create(oa: OAX, title: String? = null): PasswordResetFragment {
            return PasswordResetFragment().apply {
                arguments = Bundle().apply {
                    putString("url", oa.community().user().getLostPasswordUrl(false))
                    putString(
                        "module_title",
                        title ?: oa.context.getString(R.string.community_password_reset)
                    )
                }
            }
        }
    }

}
