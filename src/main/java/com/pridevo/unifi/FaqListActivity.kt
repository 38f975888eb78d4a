/*
 * Lists the FAQ questions as tappable rows, building them from two parallel string resource
 * arrays. Each row is inflated into the qaContainer layout. A tap starts FaqItemActivity with that
 * row's question and answer as extras. The window setup and toolbar setup match FaqItemActivity,
 * except that this title comes from a string resource.
 */
package com.pridevo.unifi

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pridevo.unifi.utils.DeviceUtils
import com.pridevo.unifi.utils.FontUtils

class FaqListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        if (DeviceUtils.isTablet(this)) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED //Enable rotation

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val decorView = window.decorView
            val visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            decorView.systemUiVisibility = visibility
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq_list)

        setSupportActionBar(findViewById(ViewIds.toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setTitle(getString(R.string.settings_faq))
            FontUtils.changeFontTypeAndSizeInViewGroup(findViewById(ViewIds.toolbar), 2, R.dimen.text_x_large)
        }

        // Called after setContentView, because populateFaqs looks up qaContainer in the inflated
        // layout.
        populateFaqs()
    }

    private fun populateFaqs() {
        val inflater = LayoutInflater.from(this)
        val questions = resources.getStringArray(R.array.faq_questions)
        val answers = resources.getStringArray(R.array.faq_answers)

        // Questions and answers are paired by index, so extra entries in either array get no row.
        // For example, 5 questions and 4 answers give 4 rows.
        questions.forEachIndexed { index, question ->
            if (index < answers.size) {
                val answer = answers[index]
                // Passing the container gives the row its layout params, while attachToRoot false
                // leaves the addView call below to attach it.
                val view = inflater.inflate(R.layout.item_faq, findViewById(ViewIds.qaContainer), false)
                val questionTextView = view.findViewById<TextView>(R.id.questionTextView)
                questionTextView.text = question
                // The listener captures this row's question and answer, so each row opens its own
                // entry.
                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(this@FaqListActivity, FaqItemActivity::class.java)
                        intent.putExtra(FaqItemActivity.EXTRA_QUESTION, question)
                        intent.putExtra(FaqItemActivity.EXTRA_ANSWER, answer)
                        startActivity(intent)
                    }
                })

                findViewById<LinearLayout>(ViewIds.qaContainer).addView(view)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =  when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
