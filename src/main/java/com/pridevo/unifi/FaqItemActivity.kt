/*
 * Shows a single FAQ entry on a full-screen layout, with a toolbar whose up arrow acts as back.
 * The question and answer texts come from the extras of the launching intent, under the keys in
 * the companion object. The caller, FaqListActivity, fills these extras.
 */
package com.pridevo.unifi

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.pridevo.unifi.utils.DeviceUtils
import com.pridevo.unifi.utils.FontUtils
import com.pridevo.unifi.widget.font.FontTextView

class FaqItemActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, and only on tablets, so other devices keep their normal
        // orientation behaviour.
        if (DeviceUtils.isTablet(this)) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED //Enable rotation

        // These flags let the content lay out behind the status bar while the insets stay stable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val decorView = window.decorView
            val visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            decorView.systemUiVisibility = visibility
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq_item)

        val toolbar =findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            // The title is blank because the question appears in the body text instead.
            setTitle("")
            FontUtils.changeFontTypeAndSizeInViewGroup(toolbar, 2, R.dimen.text_x_large)
        }

        val questionTextView = findViewById<FontTextView>(ViewIds.questionTextView)
        // A missing extra gives null, so the view shows empty text rather than failing.
        questionTextView.text = intent.getStringExtra(EXTRA_QUESTION)

        val answerTextView = findViewById<FontTextView>(ViewIds.answerTextView)
        answerTextView.text = intent.getStringExtra(EXTRA_ANSWER)
    }

    /**
     * Treats the toolbar's up arrow the same as the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =  when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * FaqListActivity uses these keys when it puts the extras, so both sides must agree on
         * them.
         */
        const val EXTRA_QUESTION = "question"
        const val EXTRA_ANSWER = "answer"
    }
}
