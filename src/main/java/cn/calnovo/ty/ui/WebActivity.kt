/*
 * Minimal in-app browser: a WebView with JavaScript enabled loads the given address and copies
 * each page's title into the screen title. A missing extra loads an empty address.
 */
package cn.calnovo.ty.ui

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import cn.calnovo.ty.R
import cn.calnovo.ty.support.BaseActivity

/**
 * Shows the page at the "webUrl" extra that UiHelper.openWeb puts; the title bar shows the page's
 * own title.
 */
class WebActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // Links open in this WebView instead of leaving the app for a browser.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // A page with no title clears the bar instead of leaving the previous page's text.
                setAppTitle(title ?: "")
            }
        }
        webView.loadUrl(intent.getStringExtra("webUrl") ?: "")
    }
}
