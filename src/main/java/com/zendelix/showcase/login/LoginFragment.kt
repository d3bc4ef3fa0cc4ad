/*
 * A click sends the typed name and password to the SDK login call. On success it reloads the
 * shared user LiveData so observers get the new profile, then closes the module. On failure it
 * shows the error text.
 */
package com.zendelix.showcase.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.livedata.UserLiveData
import de.alpstein.alpregio.Schwarzwald.R

/** The log-in screen: a name and a password. It closes once signed in and shows a refusal. */
class LoginFragment : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_login, container, false)
        val name = view.findViewById<EditText>(R.id.login_name)
        val password = view.findViewById<EditText>(R.id.login_password)
        val message = view.findViewById<TextView>(R.id.login_message)
        // The button stays disabled while the request is pending, so repeated taps cannot send a
        // second login.
        view.findViewById<View>(R.id.login_button).setOnClickListener { button ->
            button.isEnabled = false
            // The callback can arrive after the fragment is gone, hence the isAdded check before
            // requireActivity and getString, which would throw once detached.
            OAX(requireContext()).community().user().login(name.text.toString(), password.text.toString()).async { result ->
                if (!isAdded) return@async
                button.isEnabled = true
                if (result?.isSuccess == true) {
                    UserLiveData.factory.getInstance(requireActivity().application).reload()
                    close()
                } else {
                    // A null result, or one without a message, falls back to the generic
                    // unknown-error string.
                    message.text = result?.message ?: getString(R.string.unknown_error)
                }
            }
        }
        return view
    }
}
