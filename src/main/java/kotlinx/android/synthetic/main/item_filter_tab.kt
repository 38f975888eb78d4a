// Views of res/layout/item_filter_tab.xml as the removed kotlin-android-extensions plugin gave them:
// one property per view the importers read, looked up by id each time.
package kotlinx.android.synthetic.main.item_filter_tab

import androidx.fragment.app.Fragment
import android.widget.ImageView
import android.widget.TextView
import com.pridevo.unifi.R

val Fragment.tabTitleTextView get() = requireView().findViewById<TextView>(R.id.tabTitleTextView)
val Fragment.tabIcon get() = requireView().findViewById<ImageView>(R.id.tabIcon)
