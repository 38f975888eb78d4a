// Views of res/layout/fragment_country.xml as the removed kotlin-android-extensions plugin gave them:
// one property per view the importers read, looked up by id each time.
package kotlinx.android.synthetic.main.fragment_country

import androidx.fragment.app.Fragment
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.pridevo.unifi.R

val Fragment.progressBar get() = requireView().findViewById<ProgressBar>(R.id.progressBar)
val Fragment.searchInput get() = requireView().findViewById<EditText>(R.id.searchInput)
val Fragment.clearSearchButton get() = requireView().findViewById<ImageView>(R.id.clearSearchButton)
val Fragment.countryList get() = requireView().findViewById<RecyclerView>(R.id.countryList)
