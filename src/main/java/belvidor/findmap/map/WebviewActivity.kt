package belvidor.findmap.map

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import belvidor.find_phone_friends.map.R

class WebviewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        setContext(this)

        val intent = intent
        // Without extras there is nothing to render, so the activity closes at once.
        if (intent.extras != null) {
            val html = getIntent().getStringExtra("html")
            // The page comes from the "html" extra and is rendered as UTF-8 text/html, taken as is
            // (loadData would read '#' and '%' as URL escapes).
            findViewById<WebView>(R.id.webview).loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null)

            findViewById<ImageView>(R.id.back).setOnClickListener { onBackPressed() }
        } else {
            finish()
        }
    }
}
