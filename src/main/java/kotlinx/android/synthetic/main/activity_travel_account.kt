// Views of res/layout/activity_travel_account.xml as the removed kotlin-android-extensions plugin gave them:
// one property per view the importers read, looked up by id each time.
package kotlinx.android.synthetic.main.activity_travel_account

import android.app.Activity
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import com.pridevo.unifi.R

val Activity.toolbar get() = findViewById<Toolbar>(R.id.toolbar)
val Activity.accountInfoContainer get() = findViewById<FrameLayout>(R.id.accountInfoContainer)
