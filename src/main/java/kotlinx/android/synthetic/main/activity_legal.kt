// Views of res/layout/activity_legal.xml as the removed kotlin-android-extensions plugin gave them:
// one property per view the importers read, looked up by id each time.
package kotlinx.android.synthetic.main.activity_legal

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.pridevo.unifi.R

val Activity.toolbar get() = findViewById<Toolbar>(R.id.toolbar)
val Activity.legalTextView get() = findViewById<TextView>(R.id.legalTextView)
val Activity.legalUrlButton get() = findViewById<Button>(R.id.legalUrlButton)
