/*
 * Shows the details screen for one access point: a header image, name and address, a fixed map
 * with a pin, the distance, directions/favorite/back actions, and then the phone, website, rating,
 * opening hours and a photo strip. newInstance packs the arguments, onCreate reads them into
 * fields, and onViewCreated fills the header and wires each section. bindArguments then either
 * renders preloaded details or observes the view model's load result, and both paths end in
 * showPlaceDetails. initViewModel must run before setupFavoriteButton and bindArguments, because
 * both use viewModel. Tablet and phone layouts differ in target views, back and directions
 * behaviour, and the entrance animation.
 */
package com.pridevo.unifi.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.pridevo.unifi.AnalyticsTracker
import com.pridevo.unifi.MainActivity
import com.pridevo.unifi.R
import com.pridevo.unifi.UnifiRepository
import com.pridevo.unifi.ViewIds
import com.pridevo.unifi.domain.AccessPoint
import com.pridevo.unifi.domain.OpeningHours
import com.pridevo.unifi.domain.Photo
import com.pridevo.unifi.domain.PlaceDetails
import com.pridevo.unifi.places.PlaceDetailsViewModel
import com.pridevo.unifi.utils.DeviceUtils
import com.pridevo.unifi.utils.ErrorLayouts
import com.pridevo.unifi.utils.LinkOpener
import com.pridevo.unifi.utils.ResourceStatus
import com.pridevo.unifi.utils.ViewUtils
import com.pridevo.unifi.widget.SimpleRatingBar
import com.pridevo.unifi.widget.font.FontTextView

import java.util.Calendar

/**
 * Implements OnMapReadyCallback so that loadMap can pass the fragment itself to getMapAsync.
 */
class PlaceDetailsFragment : Fragment(), OnMapReadyCallback {

	private lateinit var viewModel: PlaceDetailsViewModel
	/**
	 * Required argument, set in onCreate; the header, map, directions and favorite state are all
	 * built from it.
	 */
	private lateinit var accessPoint: AccessPoint
	/**
	 * A null value keeps the distance container in its layout default state; null or empty hides
	 * the directions card.
	 */
	private var distanceText: String? = null
	/**
	 * Category-based drawable, used as the header image until a photo loads and as Glide's
	 * placeholder.
	 */
	private var placeholderRes: Int = 0
	/**
	 * Minimum number of thumbnails in the strip; missing slots are padded with placeholders, and
	 * it also bounds the entrance animation loop.
	 */
	private var minImageCount: Int = 0
	/**
	 * Pixel size used as both the width and height of every thumbnail.
	 */
	private var imageSize: Int = 0

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Keeps this instance across configuration changes, so the fields read below are not lost.
		retainInstance = true
		// The arguments must have been set, as newInstance does; otherwise the !! throws.
		val args = arguments!!
		accessPoint = args.getParcelable("accessPoint")!!
		distanceText = args.getString("distanceText")
		placeholderRes = AccessPoint.getPlaceholderForCategory(accessPoint.category)
		minImageCount = resources.getInteger(R.integer.place_details_min_images)
		imageSize = resources.getDimensionPixelSize(R.dimen.place_details_image_size)
		AnalyticsTracker.track("Places list")
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.fragment_places_details, container, false)
	}

	override fun onMapReady(googleMap: GoogleMap) {
		val currentPosition = accessPoint.position
		// All gestures are turned off, so the map serves only as a preview of the location.
		googleMap.uiSettings.isScrollGesturesEnabled = false
		googleMap.uiSettings.isZoomGesturesEnabled = false
		googleMap.uiSettings.isMapToolbarEnabled = false

		// Zoom level 18 centres the camera closely on the access point's position.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 18f))
		googleMap.addMarker(MarkerOptions()
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_location))
				.anchor(0.5f, 1.0f) // Anchors the marker on the bottom center
				.position(currentPosition))
	}

	override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
		// The header is filled from the access point right away, so it shows before any details
		// arrive.
		rootView.findViewById<ImageView>(ViewIds.placeImageView).setImageResource(placeholderRes)
		rootView.findViewById<FontTextView>(ViewIds.nameTextView).text = accessPoint.title
		rootView.findViewById<FontTextView>(ViewIds.addressTextView).text = accessPoint.address
		initViewModel(rootView.context)
		loadMap()
		showDistance()
		setupDirectionsButton()
		setupFavoriteButton()
		setupBackButton()
		bindArguments()

		// The animation runs only on Lollipop and later on phones; it is also where
		// startPostponedEnterTransition is called.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (!DeviceUtils.isTablet(rootView.context)) {
				animateEntrance(rootView)
			}
		}
	}

	private fun initViewModel(context: Context) {
		val repository = UnifiRepository(context)
		// Scoped to this fragment, so the same view model comes back for this fragment; the
		// factory supplies a repository built from the given context.
		viewModel = ViewModelProvider(this, PlaceDetailsViewModel.FACTORY(repository)).get(PlaceDetailsViewModel::class.java)
	}

	private fun bindArguments() {
		val args = arguments!!
		// Preloaded details skip the network load; without them, observePlaceDetails drives the
		// loading, success and error states.
		val place: PlaceDetails? = args.getParcelable("place")
		if (place != null) {
			showPlaceDetails(place)
		} else {
			observePlaceDetails()
		}
	}

	private fun setupDirectionsButton() {
		if (!TextUtils.isEmpty(distanceText)) {
			requireView().findViewById<CardView>(ViewIds.directionsCardView).setOnClickListener {
				if (!DeviceUtils.isTablet(it.context)) {
					// On a phone, the coordinates go back to the calling activity as its result,
					// and the activity closes with its return transition.
					val intent = Intent()
					intent.putExtra("lat", accessPoint.lat)
					intent.putExtra("lng", accessPoint.lng)
					requireActivity().setResult(Activity.RESULT_OK, intent)
					requireActivity().supportFinishAfterTransition()
				} else {
					(activity as MainActivity).loadDirections(accessPoint.lat, accessPoint.lng)
				}
				AnalyticsTracker.trackEvent("Get directions", "Places list")
			}
		} else {
			requireView().findViewById<CardView>(ViewIds.directionsCardView).visibility = View.GONE
		}
	}

	private fun showDistance() {
		if (distanceText != null) {
			requireView().findViewById<LinearLayout>(ViewIds.distanceContainer).visibility = View.VISIBLE
			// Example: "1.2" gives suffixStart 3 and the text "1.2 km"; the span covers indices 3
			// to 6, which is the space and "km", sized in dp because the flag is true.
			val suffixStart = distanceText!!.length
			val suffix = "$distanceText km"
			val output = SpannableString(suffix)
			// Smaller text for the " km" unit
			output.setSpan(AbsoluteSizeSpan(16, true), suffixStart, suffixStart + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			requireView().findViewById<FontTextView>(ViewIds.distanceKmTextView).text = output
		}
	}

	private fun loadMap() {
		// The map is a child fragment from the layout; if it is absent, onMapReady is never
		// called.
		val mapFragment = childFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment?
		mapFragment?.getMapAsync(this)
	}

	private fun setupBackButton() {
		requireView().findViewById<ImageView>(ViewIds.backButton).setOnClickListener {
			// A tablet shows this screen as a fragment in the back stack, so it pops; a phone
			// closes the whole activity.
			if (DeviceUtils.isTablet(it.context)) {
				parentFragmentManager.popBackStack()
			} else {
				requireActivity().supportFinishAfterTransition()
			}
		}
	}

	private fun setupFavoriteButton() {
		// On a tablet the icon itself is the tap target; on a phone the whole container is, and
		// its background changes with the state.
		val primaryFavoriteView = if (DeviceUtils.isTablet(requireContext())) {
			requireView().findViewById<ImageView>(ViewIds.favoriteIcon)
		} else {
			requireView().findViewById<LinearLayout>(ViewIds.favoriteContainer)
		}

		// Observed with viewLifecycleOwner, so the observer stops when the view is destroyed; the
		// views change only when this LiveData emits, not on click.
		viewModel.isFavoriteLiveData(accessPoint).observe(viewLifecycleOwner, Observer { isFavorite ->
			updateFavoriteViews(primaryFavoriteView, requireView().findViewById(ViewIds.favoriteIcon),
					requireView().findViewById(ViewIds.favoriteTextView), isFavorite)
		})

		primaryFavoriteView.setOnClickListener {
			// The view model toggles the state, and the new value comes back through the observer
			// above.
			viewModel.onFavoriteClick()
			AnalyticsTracker.trackEvent("Favorite", "Places list")
		}
	}

	/**
	 * textView is nullable because findViewById can return null when a layout has no label; on a
	 * tablet only the icon changes.
	 */
	private fun updateFavoriteViews(primaryFavoriteView: View, favoriteIconView: ImageView,
	                                textView: TextView?, isFavorite: Boolean) {
		if (isFavorite) {
			favoriteIconView.setImageResource(R.drawable.ic_favorite_active)

			if (!DeviceUtils.isTablet(primaryFavoriteView.context)) {
				primaryFavoriteView.setBackgroundResource(R.drawable.bg_favorite_box)
				textView?.setText(R.string.place_details_favorite_saved)
			}
		} else {
			favoriteIconView.setImageResource(R.drawable.ic_favorite_inactive)

			if (!DeviceUtils.isTablet(favoriteIconView.context)) {
				val bgColor = ContextCompat.getColor(favoriteIconView.context, R.color.place_favorite_inactive_bg)
				primaryFavoriteView.background = ColorDrawable(bgColor)
				textView?.setText(R.string.place_details_favorite_save)
			}
		}
	}

	/**
	 * A null website leaves the link in its layout default visibility; showOpeningHours later
	 * reads that visibility.
	 */
	private fun setupWebLink(website: String?) {
		if (website != null) {
			requireView().findViewById<FontTextView>(ViewIds.webLinkTextView).visibility = View.VISIBLE
			requireView().findViewById<FontTextView>(ViewIds.webLinkTextView).setOnClickListener {
				LinkOpener.openLink(context, website)
			}
		}
	}

	/**
	 * Has three outcomes: formatted hours are shown, unformattable hours hide the hours line, and
	 * missing hours hide either that line or the whole link block.
	 */
	@SuppressLint("SetTextI18n")
	private fun showOpeningHours(openingHours: OpeningHours?) {
		if (openingHours != null) {
			val workingHours = formatOpeningHours(openingHours)
			if (workingHours != null) {
				requireView().findViewById<View>(ViewIds.infoSeparator).visibility = View.VISIBLE
				val isTablet = DeviceUtils.isTablet(requireView().findViewById<View>(ViewIds.infoSeparator).context)

				val stateString: Int = if (openingHours.openNow) {
					R.string.place_details_open
				} else {
					R.string.place_details_closed
				}
				if (isTablet) {
					val state = getString(stateString)
					// Tablet layouts use a single line, for example "Open: 09h-18h".
					requireView().findViewById<FontTextView>(ViewIds.workingHoursTextView).text = "$state: $workingHours"
				} else {
					// Safe calls are used because these views can be missing from a layout.
					requireView().findViewById<LinearLayout>(ViewIds.hoursLayout)?.visibility = View.VISIBLE
					requireView().findViewById<FontTextView>(ViewIds.workingStateTextView)?.setText(stateString)
					requireView().findViewById<FontTextView>(ViewIds.workingHoursTextView).text = workingHours
				}
			} else {
				requireView().findViewById<FontTextView>(ViewIds.workingHoursTextView).visibility = View.GONE
			}
		} else {
			// Depends on showPhone and setupWebLink having run first; the link container is hidden
			// only when both phone and website are gone.
			if (requireView().findViewById<FontTextView>(ViewIds.phoneTextView).visibility != View.GONE
					|| requireView().findViewById<FontTextView>(ViewIds.webLinkTextView).visibility != View.GONE) {
				requireView().findViewById<FontTextView>(ViewIds.workingHoursTextView).visibility = View.GONE

				if (DeviceUtils.isTablet(requireView().findViewById<FontTextView>(ViewIds.workingHoursTextView).context)) {
					requireView().findViewById<View>(ViewIds.infoSeparator).visibility = View.VISIBLE
				}
			} else {
				requireView().findViewById<LinearLayout>(ViewIds.linkContainer).visibility = View.GONE
			}
		}
	}

	private fun observePlaceDetails() {
		// Each status sets the progress bar; a null resource is ignored.
		viewModel.loadPlaceDetails(accessPoint).observe(viewLifecycleOwner, Observer { resource ->
			if (resource != null) {
				when (resource.status) {
					ResourceStatus.SUCCESS -> {
						requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
						// Details of the place here
						val place = resource.data
						if (place != null) {
							showPlaceDetails(place)
						} else {
							// Success with no data falls back to a full placeholder strip and
							// hides the rating.
							addPlaceholderImages(minImageCount)
							requireView().findViewById<LinearLayout>(ViewIds.ratingLayout).visibility = View.GONE
						}
					}

					ResourceStatus.LOADING -> {
						// Show loader here
						requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
					}

					ResourceStatus.ERROR -> {
						// Show error here
						requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
						// The status code is passed on as a string for ErrorLayouts to handle.
						ErrorLayouts.handleError(context, resource.code.toString())
					}
				}
			}
		})
	}

	@SuppressLint("SetTextI18n")
	private fun showPlaceDetails(place: PlaceDetails) {
		// Order matters: showPhone and setupWebLink set the visibilities that showOpeningHours
		// then checks.
		requireView().findViewById<LinearLayout>(ViewIds.linkContainer).visibility = View.VISIBLE
		showPhone(place.internationalPhoneNumber)
		setupWebLink(place.website)
		showRating(place.rating)
		showOpeningHours(place.openingHours)
		showPhotos(place.photos)
	}

	private fun showPhone(phone: String?) {
		if (phone != null) {
			requireView().findViewById<FontTextView>(ViewIds.phoneTextView).visibility = View.VISIBLE
			requireView().findViewById<FontTextView>(ViewIds.phoneTextView).text = phone
			// Linkify turns the number into a tappable phone link; stripUnderlines must come after
			// it, because the link spans exist only from that point.
			Linkify.addLinks(requireView().findViewById<FontTextView>(ViewIds.phoneTextView), Linkify.PHONE_NUMBERS)
			ViewUtils.stripUnderlines(requireView().findViewById<FontTextView>(ViewIds.phoneTextView))
		}
	}

	private fun showRating(rating: Float) {
		requireView().findViewById<SimpleRatingBar>(ViewIds.ratingBar).setRating(rating)
		// A rating of zero or less counts as no ratings; for example, 4.5 shows the text "4.5".
		if (rating > 0) {
			requireView().findViewById<FontTextView>(ViewIds.ratingTextView).text = rating.toString()
		} else {
			requireView().findViewById<FontTextView>(ViewIds.ratingTextView).visibility = View.GONE
			requireView().findViewById<FontTextView>(ViewIds.noRatingsTextView).visibility = View.VISIBLE
		}
	}

	private fun formatOpeningHours(openingHours: OpeningHours): CharSequence? {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); period days run from Sunday at 0.
		val currentDayIndex = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
		val periods = openingHours.periods
		// Picks the first period whose opening day matches today; periods with no open entry are
		// skipped.
		val todayPeriod = periods?.firstOrNull { it.open?.day == currentDayIndex }
		if (todayPeriod != null) {
			val openingTime = todayPeriod.open.time
			if (todayPeriod.close != null) {
				val closingTime = todayPeriod.close.time
				// Times are HHMM strings: "0930" and "1800" give "09h-18h". Each time must have at
				// least two characters.
				return "${openingTime.substring(0, 2)}h-${closingTime.substring(0, 2)}h"

			} else if (openingTime == "0000") {
				// An opening at "0000" with no closing time is shown as open all day.
				return "00-24"
			}
		} else if (periods != null && periods.size == 1) {
			val openDetails = periods[0].open
			if (openDetails != null && openDetails.day == 0) {
				return "00-24"
			}
		}

		return null
	}

	private fun showPhotos(photos: List<Photo>?) {
		// A null or empty list leads only to a full set of placeholder thumbnails.
		if (photos != null && !photos.isEmpty()) {
			val imagesContainer = requireView().findViewById<LinearLayout>(ViewIds.imagesContainer)
			val firstPhoto = photos[0]

			// Show the first photo as the place image
			if (context != null) {
				// The first photo replaces the header placeholder at a fixed 700x300 size, with
				// its source data cached on disk.
				Glide.with(context!!)
						.load(firstPhoto.url)
						.placeholder(placeholderRes)
						.fitCenter()
						.override(700, 300)
						.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
						.dontAnimate()
						.into(requireView().findViewById<ImageView>(ViewIds.placeImageView))
			}
			// Every photo, including the first, becomes a thumbnail, and tapping one loads that
			// photo into the header.
			for (photo in photos) {
				val imageView = ImageView(context)
				imageView.adjustViewBounds = true
				imageView.scaleType = ImageView.ScaleType.CENTER_CROP
				imagesContainer.addView(imageView, LinearLayout.LayoutParams(imageSize, imageSize))

				if (context != null) {
					Glide.with(context!!)
							.load(photo.url)
							.into(imageView)
				}

				imageView.setOnClickListener {
					if (context != null) {
						Glide.with(context!!)
								.load(photo.url)
								.placeholder(placeholderRes)
								.fitCenter()
								.dontAnimate()
								.into(requireView().findViewById<ImageView>(ViewIds.placeImageView))
					}
				}
			}

			// Example: with a minimum of 4 and 2 photos, 2 placeholders are appended after the
			// real thumbnails.
			if (photos.size < minImageCount) {
				addPlaceholderImages(minImageCount - photos.size)
			}
		} else {
			addPlaceholderImages(minImageCount)
		}
	}

	/**
	 * Waits for the first layout so that widths are known; the listener removes itself, so this
	 * runs only once.
	 */
	private fun animateEntrance(rootView: View) {
		rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
			override fun onGlobalLayout() {
				rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)

				// Resumes the activity's postponed enter transition at the moment the layout is
				// ready.
				activity!!.startPostponedEnterTransition()

				// The width of the thumbnail strip is the distance each view slides in from the
				// left.
				val imageWidth = requireView().findViewById<LinearLayout>(ViewIds.imagesContainer).width
				val interpolator = androidx.interpolator.view.animation.FastOutSlowInInterpolator()

				val nameView = requireView().findViewById<FontTextView>(ViewIds.nameTextView)
				nameView.translationX = -imageWidth.toFloat()

				val addressView = requireView().findViewById<FontTextView>(ViewIds.addressTextView)
				addressView.translationX = -imageWidth.toFloat()

				requireView().findViewById<FontTextView>(ViewIds.nameTextView)
						.animate()
						.translationX(0f)
						.setInterpolator(interpolator)
						.setDuration(700)
						.start()

				// The address starts 150 ms after the name, so the two slide in staggered.
				requireView().findViewById<FontTextView>(ViewIds.addressTextView)
						.animate().setStartDelay(150)
						.translationX(0f)
						.setInterpolator(interpolator)
						.setDuration(700)
						.start()

				val favoriteLayout = if (DeviceUtils.isTablet(rootView.context)) {
					rootView.findViewById<ImageView>(R.id.favoriteIcon)
				} else {
					rootView.findViewById<LinearLayout>(R.id.favoriteContainer)
				}
				favoriteLayout.translationX = -imageWidth.toFloat()
				favoriteLayout.animate()
						.translationX(0f)
						.setInterpolator(interpolator)
						.setDuration(600)
						.start()

				val imagesContainer = requireView().findViewById<LinearLayout>(ViewIds.imagesContainer)
				if (imagesContainer.childCount > 0) {
					// Slide in from the left, staggered per image
					for (i in minImageCount downTo 0) {
						val imageView = requireView().findViewById<LinearLayout>(ViewIds.imagesContainer).getChildAt(i)
						imageView?.let {
							it.translationX = -imageWidth.toFloat()
							it.animate()
									.setStartDelay((100 + (minImageCount - i) * 200).toLong())
									.translationX(0f)
									.setInterpolator(interpolator)
									.setDuration(600)
									.start()
						}
					}
				}
			}
		})
	}

	private fun addPlaceholderImages(count: Int) {
		// A count of zero or less adds nothing, because the range is empty.
		for (i in 0 until count) {
			val imageView = ImageView(context)
			imageView.scaleType = ImageView.ScaleType.CENTER_CROP
			imageView.setImageResource(R.drawable.ic_place_image_small_placeholder)
			requireView().findViewById<LinearLayout>(ViewIds.imagesContainer).addView(imageView, LinearLayout.LayoutParams(imageSize, imageSize))
		}
	}

	companion object {
		/**
		 * The keys must match those read in onCreate and bindArguments; a null place makes the
		 * fragment load its details through the view model.
		 */
		fun newInstance(accessPoint: AccessPoint, distanceText: String?, place: PlaceDetails?): PlaceDetailsFragment {
			val args = Bundle()
			args.putParcelable("accessPoint", accessPoint)
			args.putString("distanceText", distanceText)
			args.putParcelable("place", place)
			val fragment = PlaceDetailsFragment()
			fragment.arguments = args
			return fragment
		}
	}
}
