// Views of res/layout/fragment_intro.xml as the removed kotlin-android-extensions plugin gave them:
// one property per view the importers read, looked up by id each time.
package kotlinx.android.synthetic.main.fragment_intro

import androidx.fragment.app.Fragment
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.pridevo.unifi.widget.GIFView
import com.pridevo.unifi.widget.PageIndicator
import com.pridevo.unifi.R

/**
 * requireView() throws IllegalStateException whenever the fragment has no view, such as before
 * onCreateView returns or after onDestroyView. Every property here is therefore usable only while
 * the view exists.
 */
val Fragment.smoothPager get() = requireView().findViewById<ViewPager>(R.id.smoothPager)
val Fragment.headlineTextView get() = requireView().findViewById<TextView>(R.id.headlineTextView)
val Fragment.descriptionTextView get() = requireView().findViewById<TextView>(R.id.descriptionTextView)
val Fragment.titleTextView get() = requireView().findViewById<TextView>(R.id.titleTextView)
/**
 * closeButton, like activateButton, is typed TextView, so a Button in the layout still casts
 * because Button extends TextView.
 */
val Fragment.closeButton get() = requireView().findViewById<TextView>(R.id.closeButton)
val Fragment.introGifView get() = requireView().findViewById<GIFView>(R.id.introGifView)
val Fragment.staticImageView get() = requireView().findViewById<ImageView>(R.id.staticImageView)
val Fragment.pageIndicator get() = requireView().findViewById<PageIndicator>(R.id.pageIndicator)
/**
 * activateButton is looked up from the fragment's whole view, not from this container.
 */
val Fragment.activateButtonContainer get() = requireView().findViewById<FrameLayout>(R.id.activateButtonContainer)
val Fragment.activateButton get() = requireView().findViewById<TextView>(R.id.activateButton)
