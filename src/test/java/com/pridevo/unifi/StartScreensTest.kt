package com.pridevo.unifi

import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 16: the start screens and settings. */
@RunWith(RobolectricTestRunner::class)
class StartScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun faqListOpensAnswer() {
        val list = Robolectric.buildActivity(FaqListActivity::class.java).setup().get()
        list.findViewById<LinearLayout>(R.id.qaContainer).getChildAt(1).performClick()

        val opened = shadowOf(list).nextStartedActivity
        val item = Robolectric.buildActivity(FaqItemActivity::class.java, opened).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.resources.getStringArray(R.array.faq_questions)[1],
            item.findViewById<TextView>(R.id.questionTextView).text.toString())
        assertEquals(app.resources.getStringArray(R.array.faq_answers)[1],
            item.findViewById<TextView>(R.id.answerTextView).text.toString())
    }
}
