/*
 * Wraps one WebView. It loads the url argument when the view is created, shows module_title on
 * every resume, and routes every link through handleUrl, which subclasses override to take links
 * themselves.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zendelix.showcase.framework.ModuleFragment

/** A module that shows the web page of its "url" argument under the title of its "module_title" argument. */
open class WebViewModuleFragment : ModuleFragment() {

    /**
     * Cleared in onDestroyView, so openUrl does nothing once the view is gone.
     */
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = WebView(requireContext())
        view.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading the link; the default false lets the
            // page load it.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = handleUrl(request.url.toString())
        }
        webView = view
        openUrl(arguments?.getString("url"))
        return view
    }

    override fun onResume() {
        super.onResume()
        arguments?.getString("module_title")?.let(::showTitle)
    }

    override fun onDestroyView() {
        webView = null
        super.onDestroyView()
    }

    /** Whether the module handles a link to [url] itself; otherwise the page follows it. */
    open fun handleUrl(url: String?): Boolean = false

    fun openUrl(url: String?) {
        url?.let { webView?.loadUrl(it) }
    }
}
