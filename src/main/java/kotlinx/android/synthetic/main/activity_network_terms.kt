// Views of res/layout/activity_network_terms.xml as the removed kotlin-android-extensions plugin gave them:
// one property per view the importers read, looked up by id each time.
package kotlinx.android.synthetic.main.activity_network_terms

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.pridevo.unifi.R

val Activity.termsTextView get() = findViewById<TextView>(R.id.termsTextView)
val Activity.acceptButton get() = findViewById<Button>(R.id.acceptButton)
val Activity.declineButton get() = findViewById<Button>(R.id.declineButton)
