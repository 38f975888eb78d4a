/*
 * Hosts PlaceDetailsFragment for one access point and passes it the accessPoint, distanceText and
 * place extras from the launching intent.
 */
package com.pridevo.unifi

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import com.pridevo.unifi.domain.AccessPoint
import com.pridevo.unifi.domain.PlaceDetails
import com.pridevo.unifi.fragments.PlaceDetailsFragment
import com.pridevo.unifi.utils.DeviceUtils
import com.pridevo.unifi.utils.LocaleUtils

class PlaceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !DeviceUtils.isTablet(this)) {
            // Content transitions must be requested before content is set. Postponing the enter
            // transition makes it wait for a later startPostponedEnterTransition call. Tablets
            // skip both.
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
            postponeEnterTransition()
        }

        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        super.onCreate(savedInstanceState)
        LocaleUtils.updateLocale(this)

        setContentView(R.layout.activity_place)

        // accessPoint is required and throws if absent; the other two extras may be null.
        val accessPoint: AccessPoint = intent.getParcelableExtra("accessPoint")!!
        val distanceText: String? = intent.getStringExtra("distanceText")
        val place: PlaceDetails? = intent.getParcelableExtra("place")

        val fragment = PlaceDetailsFragment.newInstance(accessPoint, distanceText, place)

        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment, and the instance built above goes unused.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.place_fragment, fragment)
            transaction.commitAllowingStateLoss()
        }
    }
}
