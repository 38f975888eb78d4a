// Views of res/layout/activity_main.xml as the removed kotlin-android-extensions plugin gave them:
// one property per view the importers read, looked up by id each time.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.pridevo.unifi.R

/**
 * The getter's type is a platform type. findViewById returns null when the activity's current
 * content view has no view with this id, and the cast fails at access when the view there is not a
 * CardView.
 */
val Activity.placeLayout get() = findViewById<CardView>(R.id.placeLayout)
val Activity.placeImageView get() = findViewById<ImageView>(R.id.placeImageView)
val Activity.placeNameTextView get() = findViewById<TextView>(R.id.placeNameTextView)
val Activity.placeDistanceValueTextView get() = findViewById<TextView>(R.id.placeDistanceValueTextView)
/**
 * The directions icon, favorite button and filter toggle are all typed ImageView, so callers reach
 * them only through ImageView and View methods.
 */
val Activity.placeDirectionsIcon get() = findViewById<ImageView>(R.id.placeDirectionsIcon)
val Activity.placeFavoriteButton get() = findViewById<ImageView>(R.id.placeFavoriteButton)
val Activity.filterToggleView get() = findViewById<ImageView>(R.id.filterToggleView)
val Activity.searchCard get() = findViewById<CardView>(R.id.searchCard)
val Activity.myLocationCard get() = findViewById<CardView>(R.id.myLocationCard)
val Activity.nearbyPlacesCard get() = findViewById<CardView>(R.id.nearbyPlacesCard)
/**
 * searchInput and clearSearchButton have the same names as fragment_country's properties but
 * extend Activity, so the import decides which one applies.
 */
val Activity.searchInput get() = findViewById<EditText>(R.id.searchInput)
val Activity.clearSearchButton get() = findViewById<ImageView>(R.id.clearSearchButton)
val Activity.searchResultsOverlay get() = findViewById<FrameLayout>(R.id.searchResultsOverlay)
val Activity.searchResultsList get() = findViewById<RecyclerView>(R.id.searchResultsList)
val Activity.mainProgressView get() = findViewById<ProgressBar>(R.id.mainProgressView)
/**
 * navigationBar is a LinearLayout and navigationContainer a FrameLayout, so changing the layout's
 * view types breaks these casts at first access.
 */
val Activity.navigationBar get() = findViewById<LinearLayout>(R.id.navigationBar)
val Activity.navigationContainer get() = findViewById<FrameLayout>(R.id.navigationContainer)
