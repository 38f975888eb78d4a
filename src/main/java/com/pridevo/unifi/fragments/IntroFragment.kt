/*
 * Runs a six-page intro pager that advances on its own, plays a GIF or shows a still image for
 * each page, and fades headline, title and description texts as pages change. onViewCreated sets
 * up the adapter, the first auto-advance, the close button, the page listener, the media and the
 * starting text state. The page listener does most of the work: it re-posts the auto-advance until
 * the last page, queues GIF clips or cross-fades images from the old position to the new one, then
 * swaps texts. animDuration and textDelay are shared by every animation and are shortened when
 * GIFs aren't used. The last page's button either marks the intro as shown and opens login, or
 * pops the back stack.
 */
package com.pridevo.unifi.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.pridevo.unifi.AnalyticsTracker
import com.pridevo.unifi.MainActivity
import com.pridevo.unifi.R
import com.pridevo.unifi.preferences.AppConfig
import com.pridevo.unifi.preferences.AppPreferences
import kotlinx.android.synthetic.main.fragment_intro.*

class IntroFragment : Fragment() {
    // Length in ms of every fade; setupIntroMedia lowers it to 500 when GIFs aren't supported, so
    // that must happen before any fade starts.
    private var animDuration = 800
    // Base delay in ms between text fades; pages use it alone or doubled, e.g. 300 gives a 600 ms
    // delay before a description fades in.
    private var textDelay = 300
    // Reused list of raw resource ids given to the GIF view on each page change; it is cleared
    // first so only the current transition plays.
    private val gifQueue = ArrayList<Int>()
    // Once true it stays true, and page selections no longer re-post the auto-advance.
    private var autoPlayFinished: Boolean = false
    // Kept in a field so the same instance can be removed in onPageSelected and onDestroyView.
    private var autoPlayRunnable: Runnable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_intro, container, false)
    }

    override fun onDestroyView() {
        // Drops any pending auto-advance so it can't run after the view is gone.
        smoothPager?.removeCallbacks(autoPlayRunnable)
        super.onDestroyView()
    }

    // setupIntroMedia may shorten animDuration and textDelay, so it runs before
    // animateInitialTexts, which uses them; resetViews sets alphas to 0 so the first fades start
    // from transparent.
    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        smoothPager.adapter = IntroPagerAdapter(childFragmentManager)
        startAutoPlay()
        setupCloseButton()
        setupPageListener()
        setupIntroMedia()
        resetViews()
        animateInitialTexts()
    }

    private fun animateInitialTexts() {
        // Headline starts at once, description after textDelay, e.g. 300 ms, or 200 ms without GIF
        // support.
        fadeIn(headlineTextView, 0)
        fadeIn(descriptionTextView, textDelay)
    }

    private fun startAutoPlay() {
        // Moves forward one page only; on the last page it does nothing. The new selection fires
        // onPageSelected, which posts this runnable again, so the chain runs through the listener.
        autoPlayRunnable = Runnable {
            smoothPager?.let {
                var position = it.currentItem
                if(position + 1 < it.adapter!!.count){
                    it.setCurrentItem(position + 1, true)
                }
            }

        }
        // First post only; later posts come from onPageSelected.
        smoothPager.postDelayed(autoPlayRunnable, AppConfig.AUTO_PLAY_INTERVAL)
    }

    // Every page is the same empty fragment; what the user sees per page is set on this fragment's
    // own views in the page listener.
    private inner class IntroPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment = SingleIntroFragment.newInstance()

        /**
         * Positions index the three resource arrays directly, so this count has to match their six
         * entries and pageIndicator.setCount(6).
         */
        override fun getCount(): Int = 6

    }

    // Only inflates a layout and holds no per-position state, which is why getItem ignores the
    // position.
    class SingleIntroFragment : Fragment() {
        companion object {
            fun newInstance(): SingleIntroFragment = SingleIntroFragment()
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            return inflater.inflate(R.layout.fragment_intro_single, container, false)
        }
    }

    private fun setupCloseButton() {
        // The close button appears only once the intro has been shown before; first-time users
        // leave through the last page's button.
        if (AppPreferences.isIntroShown(requireContext())) {
            closeButton.visibility = View.VISIBLE
            closeButton.setOnClickListener {
                parentFragmentManager.popBackStackImmediate()
            }
        }
    }

    private fun setupIntroMedia() {
        // GIF path plays the first start clip; the static path shortens the timings and shows the
        // first image.
        if (isGifSupported()) {
            introGifView!!.visibility = View.VISIBLE
            introGifView!!.setMovie(introStartGifs[0])
            introGifView!!.play()
        } else {
            animDuration = 500
            textDelay = 200
            staticImageView.visibility = View.VISIBLE
            staticImageView.setImageResource(introImages[0])
        }
    }

    private fun setupPageListener() {
        pageIndicator.setCount(6)
        smoothPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Last selected position, compared with the new one to choose forward or backward
            // transitions; it is updated only after showPage and showPageText have used it.
            var oldPosition: Int = 0
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                pageIndicator.setActiveIndex(position)
                // Cancels the pending advance so each selection, manual or automatic, restarts the
                // full interval.
                smoothPager.removeCallbacks(autoPlayRunnable)
                if(!autoPlayFinished){
                    // With 6 pages, selecting 4 re-posts (5 < 6) while selecting 5 sets
                    // autoPlayFinished, which ends auto-play.
                    if(position + 1 < smoothPager.adapter!!.count){
                        smoothPager.postDelayed(autoPlayRunnable, AppConfig.AUTO_PLAY_INTERVAL)
                    }else{
                        autoPlayFinished = true
                    }
                }else{
                    autoPlayFinished = true
                }

                showPage(position)
                showPageText(position)

                oldPosition = position

                // Logs every selection, including those made by auto-advance.
                AnalyticsTracker.trackEvent("Swipe", "Intro")
            }

            private fun showPage(position: Int) {
                if (isGifSupported()) {
                    // The Runnable is built and run at once on the same thread, so nothing is
                    // deferred.
                    Runnable {
                        gifQueue.clear()

                        // Forward: queue the end clip of the page before the new position, then
                        // the new start clip; moving 2 to 3 plays introEndGifs[2], then
                        // introStartGifs[3].
                        if (position > oldPosition) {
                            var endAnimPos = position - 1
                            if (endAnimPos < 0) {
                                endAnimPos = 0
                            }

                            if (introEndGifs[endAnimPos] != -1)
                                gifQueue.add(introEndGifs[endAnimPos])

                        } else if (position < oldPosition) {
                            // Backward: queue the end clip of the page after the new position;
                            // moving 3 to 2 plays introEndGifs[3], then introStartGifs[2]. The
                            // clamp keeps the index within the six entries.
                            var endAnimPos = position + 1
                            if (endAnimPos > introStartGifs.size - 1) {
                                endAnimPos = introStartGifs.size - 1
                            }

                            if (introEndGifs[endAnimPos] != -1)
                                gifQueue.add(introEndGifs[endAnimPos])
                        }

                        // The new page's start clip always plays last; when the position is
                        // unchanged it is the only clip.
                        gifQueue.add(introStartGifs[position])

                        // Resetting before setting the list keeps the previous clip from carrying
                        // on.
                        introGifView.reset()
                        introGifView!!.setMovieList(gifQueue)
                        introGifView.play()
                    }.run()
                } else {
                    // New page's image, falling back to the first image for a -1 entry.
                    var introRes = -1
                    if (introImages[position] != -1) {
                        introRes = introImages[position]
                    } else {
                        introRes = introImages[0]
                    }

                    // -1 means no outgoing image, so the new one just fades in; forward uses the
                    // previous index, backward the next one.
                    var endAnimPos = -1
                    if (position > oldPosition) {
                        endAnimPos = position - 1
                        if (endAnimPos < 0) {
                            endAnimPos = -1
                        }
                    } else if (position < oldPosition) {
                        endAnimPos = position + 1
                        if (endAnimPos > introImages.size) {
                            endAnimPos = -1
                        }
                    }
                    // Shows the outgoing image, fades it out, then swaps in the new image in the
                    // end action and fades it back in, about two animDurations in total, e.g. 1000
                    // ms at 500.
                    if (endAnimPos != -1) {
                        val defaultEndImage = introImages[0]
                        var endRes = defaultEndImage
                        if (introImages[endAnimPos] != -1) {
                            endRes = introImages[endAnimPos]
                        }
                        staticImageView.setImageResource(endRes)
                        ViewCompat.animate(staticImageView).alpha(0f).setDuration(animDuration.toLong()).setInterpolator(DecelerateInterpolator())

                            .withEndAction {
                                staticImageView.setImageResource(introRes)
                                ViewCompat.animate(staticImageView).alpha(1f).setDuration(animDuration.toLong()).setInterpolator(AccelerateInterpolator()).start()
                            }
                            .start()
                    } else {
                        staticImageView.setImageResource(introRes)
                        ViewCompat.animate(staticImageView).alpha(1f).setDuration(animDuration.toLong()).setInterpolator(AccelerateInterpolator()).start()
                    }
                }
            }

            private fun showPageText(position: Int) {
                // Headline is used only on page 0, the title on pages 2 to 4, the description on
                // pages 0, 1 and 5; direction checks decide which view fades out.
                when (position) {
                    0 -> {
                        headlineTextView.visibility = View.VISIBLE
                        titleTextView.visibility = View.GONE
                        descriptionTextView.visibility = View.VISIBLE
                        // The headline starts fading out after textDelay; the description fades
                        // back in textDelay * 2 after its fade-out ends.
                        animateTextChange(headlineTextView, textDelay, 0, getString(R.string.intro_1_title))
                        animateTextChange(descriptionTextView, 0, textDelay * 2, getString(R.string.intro_1_description))
                    }

                    1 -> {
                        // Arriving from page 0 hides the headline; arriving from page 2 hides the
                        // title.
                        if (position > oldPosition) {
                            fadeOut(headlineTextView)
                        } else if (position < oldPosition) {
                            fadeOut(titleTextView)
                        }
                        animateTextChange(descriptionTextView, 0, textDelay * 2, getString(R.string.intro_2_description))
                    }

                    2 -> {
                        titleTextView.visibility = View.VISIBLE
                        descriptionTextView.visibility = View.VISIBLE
                        // Description is cleared at once; the title fades in fresh when arriving
                        // forward and cross-fades when coming back from page 3.
                        descriptionTextView.text = null

                        val title: String = getString(R.string.intro_3_title)
                        if (position > oldPosition) {
                            titleTextView.text = title
                            titleTextView.alpha = 0f
                            fadeIn(titleTextView, 0)
                        } else if (position < oldPosition) {
                            animateTextChange(titleTextView, textDelay, 0, title)
                        }
                    }
                    3 -> {
                        animateTextChange(titleTextView, textDelay, 0, getString(R.string.intro_4_title))
                        descriptionTextView.text = null
                    }
                    4 -> {
                        animateTextChange(titleTextView, textDelay, 0, getString(R.string.intro_5_title))
                        descriptionTextView.text = null

                        // Leaving page 5 backward hides the button; GONE is set right after the
                        // fade starts, so it disappears at once.
                        if(position < oldPosition){
                            fadeOut(activateButtonContainer)
                            activateButtonContainer.visibility = View.GONE
                        }
                    }
                    5 -> {
                        titleTextView.text = null
                        animateTextChange(descriptionTextView, 0, textDelay * 2, getString(R.string.intro_6_description))
                        // Only arriving forward shows the button; its alpha is 0 from resetViews
                        // or an earlier fadeOut.
                        if (position > oldPosition) {
                            fadeIn(activateButtonContainer, 0)
                            activateButtonContainer.visibility = View.VISIBLE
                        }
                        // Users who have seen the intro before get a close label instead.
                        if(AppPreferences.isIntroShown(requireContext())){
                            activateButton.setText(R.string.text_close)
                        }

                        // Set again on each visit; the first time through it goes to login,
                        // afterwards it pops back.
                        activateButtonContainer.setOnClickListener {
                            if(!AppPreferences.isIntroShown(requireContext())){
                                goToLogin()
                            }else{
                                parentFragmentManager.popBackStackImmediate()
                            }
                        }
                    }
                }
            }
        })
    }


    // Puts the page 0 texts in place with alpha 0 and hides title and button, so the initial fades
    // run from transparent.
    private fun resetViews() {
        headlineTextView.text = getString(R.string.intro_1_title)
        headlineTextView.visibility = View.VISIBLE
        headlineTextView.alpha = 0f

        descriptionTextView.text = getString(R.string.intro_1_description)
        descriptionTextView.visibility = View.VISIBLE
        descriptionTextView.alpha = 0f

        titleTextView.visibility = View.GONE
        titleTextView.alpha = 0f

        activateButtonContainer!!.visibility = View.GONE
        activateButtonContainer!!.alpha = 0f
    }

    // GIFs are used only above API level 19; below that, still images are shown.
    private fun isGifSupported(): Boolean {
        return android.os.Build.VERSION.SDK_INT > 19
    }

    // Marks the intro as shown before switching, so later visits get the close button; the cast
    // means the host activity has to be MainActivity.
    fun goToLogin(){
        AppPreferences.setIntroShown(requireContext(), true)
        (activity as MainActivity).changeMainFragment(LoginFragment(), false)
    }

    // Fades out after startDelayFadeOut, sets the text while invisible, then fades in after
    // startDelayFadeIn; with 800 ms fades and delays 0 and 600 the change ends about 2200 ms after
    // starting.
    private fun animateTextChange(textView: TextView, startDelayFadeOut: Int, startDelayFadeIn: Int, content: String) {
        ViewCompat.animate(textView).alpha(0f).setDuration(animDuration.toLong()).setStartDelay(startDelayFadeOut.toLong()).setInterpolator(DecelerateInterpolator())
            .withEndAction {
                textView.alpha = 0f
                textView.setText(content)

                ViewCompat.animate(textView).alpha(1f).setDuration(animDuration.toLong()).setStartDelay(startDelayFadeIn.toLong()).setInterpolator(AccelerateInterpolator())
                    .withEndAction { textView.alpha = 1f }
                    .start()
            }
            .start()
    }

    // The end action sets alpha to exactly 1.
    private fun fadeIn(view: View, startDelay: Int) {
        ViewCompat.animate(view).alpha(1f).setDuration(animDuration.toLong()).setStartDelay(startDelay.toLong()).setInterpolator(AccelerateInterpolator())
            .withEndAction(FadeInRunnable(view))
            .start()
    }

    // The end action sets alpha to exactly 0.
    private fun fadeOut(view: View) {
        ViewCompat.animate(view).alpha(0f).setDuration(animDuration.toLong()).setStartDelay(0).setInterpolator(DecelerateInterpolator())
            .withEndAction(FadeOutRunnable(view))
            .start()
    }

    private class FadeInRunnable(private val view: View) : Runnable {
        override fun run() {
            this.view.alpha = 1f
        }
    }

    private class FadeOutRunnable(private val view: View) : Runnable {
        override fun run() {
            this.view.alpha = 0f
        }
    }

    // Three arrays indexed by page position 0 to 5, six entries each, matching getCount.
    companion object {
        private
        val introStartGifs = intArrayOf(
            R.raw.intro_start,
            R.raw.intro_2_start,
            R.raw.intro_3_start,
            R.raw.intro_4_start,
            R.raw.intro_5_start,
            R.raw.intro_6_start
        )

        private
        val introEndGifs = intArrayOf(
            R.raw.intro_end,
            R.raw.intro_2_end,
            R.raw.intro_3_end,
            R.raw.intro_4_end,
            R.raw.intro_5_end,
            R.raw.intro_6_end
        )

        private val introImages = intArrayOf(
            R.drawable.ic_intro_1,
            R.drawable.ic_intro_2,
            R.drawable.ic_intro_3,
            R.drawable.ic_intro_4,
            R.drawable.ic_intro_5,
            R.drawable.ic_intro_6
        )
    }
}
