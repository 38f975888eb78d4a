/*
 * Runs a full speed test and then a latency test from a single start/stop card. It shows live and
 * final rates, a quality animation and highlighted quality labels. A tap toggles isTestRunning,
 * which decides whether the Wi-Fi warning appears, which button text resetResultViews picks, and
 * whether the final quality is shown; stopTest clears the flag and cancels the runner. Runner
 * callbacks write rates through mainHandler posts. The speed listener starts the latency test only
 * after the speed test reports completion, and the latency listener reuses the captured speed
 * stats for the final quality.
 */
package com.pridevo.unifi.fragments

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.network.Profile
import speedtest.LatencyTestEvent
import speedtest.SpeedTestRunner
import speedtest.SpeedTestRunner.LatencyResultListener
import speedtest.SpeedTestRunner.SpeedTestListener
import speedtest.SpeedTestStats.SpeedQuality
import com.airbnb.lottie.LottieAnimationView
import com.pridevo.unifi.AnalyticsTracker
import com.pridevo.unifi.R
import com.pridevo.unifi.ViewIds
import com.pridevo.unifi.utils.NetworkUtils
import com.pridevo.unifi.widget.font.FontTextView
import java.util.Locale

/**
 * Fragment that allows performing a ConnectionTest, as well as showing its latest result
 */
class SpeedTestFragment : Fragment() {

    /**
     * True from a start tap or the dialog's proceed button until a cancel, stopTest or the latency
     * completion. The tap handler flips it, so its current value decides whether a tap starts or
     * cancels.
     */
    private var isTestRunning = false
    /**
     * Built on first use with requireContext, so it must first be touched while the fragment is
     * attached. The same runner serves both the speed and latency tests, and stopTest cancels it.
     */
    private val speedTestManager by lazy { SpeedTestRunner(requireContext(), true) }
    /**
     * Main-looper handler that the post helpers use, so that view writes made from runner
     * callbacks run on the UI thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    companion object {
        /**
         * Animation names for quality levels 1 to 4, read in showResultQuality at index level
         * minus one; level 0 falls outside the array and uses the initial animation.
         */
        private val qualityAnimations = arrayOf(
                "speed_test_email",
                "speed_test_web",
                "speed_test_voice",
                "speed_test_video"
        )

        /* converts bytes to megabytes */
        private const val BYTE_TO_MB = 9.53674316e-07
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_speed_test, container, false)
    }

    /**
     * Cancels the runner before the view goes away, because the listeners look up views through
     * requireView, which throws once there is no view.
     */
    override fun onDestroyView() {
        stopTest()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        /* initialize the action button text */
        requireView().findViewById<FontTextView>(ViewIds.actionButton).setText(R.string.speed_test_start)

        with(requireView().findViewById<LottieAnimationView>(ViewIds.resultAnimationView)) {
            /* set from where to load the animation images */
            imageAssetsFolder = "img/"
            /* set source animation */
            setAnimation("speed_test_initial.json")
        }

        val iconContainer: CardView = view.findViewById(ViewIds.actionButtonContainer)
        // A tap while idle and off Wi-Fi only shows the warning, whose proceed button starts the
        // test. Otherwise the tap flips isTestRunning and either starts the test or cancels it,
        // resetting the views on cancel.
        iconContainer.setOnClickListener {
            /* show the user a warning if they are not connected on Wi-Fi and is trying to start the test */
            if (!isTestRunning && !NetworkUtils.isConnectedToWifi(requireContext())) {
                showWarningDialog()
                return@setOnClickListener
            }

            isTestRunning = !isTestRunning
            if (isTestRunning) {
                startSpeedTest()
            } else {
                stopTest()
                // Runs after stopTest, so isTestRunning is false and the button reads start again.
                resetResultViews()
                AnalyticsTracker.trackEvent("Cancel Speedtest",
                        "button_click")
            }
        }
    }

    private fun resetResultViewsLater() {
        // Posts the reset instead of running it directly; the failure callback uses this so the
        // view work runs on the main looper.
        mainHandler.post {
            resetResultViews()
        }
    }

    /**
     * reset speed test results UI
     */
    private fun resetResultViews() {
        // The label follows isTestRunning: right after a start has set it true this shows stop,
        // and after a cancel it shows start.
        requireView().findViewById<FontTextView>(ViewIds.actionButton).setText(
                if (isTestRunning) R.string.speed_test_stop else R.string.speed_test_start
        )

        requireView().findViewById<LottieAnimationView>(ViewIds.resultAnimationView).cancelAnimation()
        // Loops the initial animation again, undoing the single play that showResultQuality sets.
        requireView().findViewById<LottieAnimationView>(ViewIds.resultAnimationView).repeatCount = ValueAnimator.INFINITE
        requireView().findViewById<LottieAnimationView>(ViewIds.resultAnimationView).setAnimation("speed_test_initial.json")
        requireView().findViewById<LottieAnimationView>(ViewIds.resultAnimationView).progress = 0f
        requireView().findViewById<FontTextView>(ViewIds.downloadButton).text = "0"
        requireView().findViewById<FontTextView>(ViewIds.uploadTextView).text = "0"
        requireView().findViewById<FontTextView>(ViewIds.latencyTextView).text = "0"
        // Every child of the label container is cast to TextView, so a child of any other type
        // would throw; all labels go back to the medium colour.
        for (i in 0 until requireView().findViewById<LinearLayout>(ViewIds.resultLabelContainer).childCount) {
            with(requireView().findViewById<LinearLayout>(ViewIds.resultLabelContainer).getChildAt(i) as TextView) {
                setTextColor(ContextCompat.getColor(requireView().findViewById<FontTextView>(ViewIds.downloadButton).context, R.color.text_medium))
            }
        }
    }

    /**
     * starts the ConnectionTest using the SpeedTestManager
     */
    private fun startSpeedTest() {
        // Resets first so the button shows stop and the three values read 0 before any callback
        // arrives.
        resetResultViews()
        AnalyticsTracker.trackEvent("Start Speed test",
                "button_click")
        requireView().findViewById<LottieAnimationView>(ViewIds.resultAnimationView).playAnimation()

        // The listener branches on the runner's state string: failure cancels and resets,
        // completion shows the averages and chains the latency test, and any other state is
        // treated as progress.
        speedTestManager.startTest(
                SpeedTestListener { stats ->
                    if ("com.iPass.OpenMobile.CONNECTION_TEST_FAILED" == stats.state) {
                        stopTest()
                        resetResultViewsLater()
                    } else if ("com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED" == stats.state) {
                        with(requireView().findViewById<FontTextView>(ViewIds.downloadButton)) {
                            postRateValue(this, stats.averageDownloadRate * BYTE_TO_MB)
                        }
                        with(requireView().findViewById<FontTextView>(ViewIds.uploadTextView)) {
                            postRateValue(this, stats.averageUploadRate * BYTE_TO_MB)
                        }

                        // Started only from the completion branch, so latency runs after the speed
                        // test; its listener closes over stats to show the final quality.
                        speedTestManager.startLatencyTest(
                                object : LatencyResultListener {
                                    override fun onNotify(smcLatencyTestStats: LatencyTestEvent) {
                                        // Any state other than completed, including null, counts
                                        // as a progress update and posts the current latency
                                        // value.
                                        if (smcLatencyTestStats.state == null || smcLatencyTestStats.state != "com.iPass.OpenMobile.LATENCY_TEST_COMPLETED") {
                                            with(requireView().findViewById<FontTextView>(ViewIds.latencyTextView)) {
                                                postRateText(this, smcLatencyTestStats.latencyUpdate)
                                            }
                                        } else {
                                            // Unlike the progress branch this writes the text
                                            // directly, with two decimals; for example, 23.456
                                            // shows as 23.46 in an English locale.
                                            requireView().findViewById<FontTextView>(ViewIds.latencyTextView).text = String.format(Locale.getDefault(), "%.2f", smcLatencyTestStats.averageRttTime)

                                            // The quality is shown only while the run is still
                                            // active, so a run cancelled in the meantime keeps its
                                            // reset views. Clearing the flag first means a
                                            // repeated completed event cannot show the quality a
                                            // second time.
                                            if (isTestRunning) {
                                                isTestRunning = false
                                                showResultQuality(stats.speedQuality)
                                            }
                                        }
                                    }
                                }
                        )
                    } else {
                        // Each field follows the live rate only while its own progress is below
                        // 100.
                        if (stats.downloadProgress < 100) {
                            with(requireView().findViewById<FontTextView>(ViewIds.downloadButton)) {
                                postRateValue(this, stats.downloadRate * BYTE_TO_MB)
                            }
                        }
                        if (stats.uploadProgress < 100) {
                            with(requireView().findViewById<FontTextView>(ViewIds.uploadTextView)) {
                                postRateValue(this, stats.uploadRate * BYTE_TO_MB)
                            }
                        }
                    }
                }, Profile.SpeedTestMode.FULL_TEST)
    }

    /**
     * show a dialog to let the user know that they aren't connected on a Wi-Fi network
     */
    private fun showWarningDialog() {
        // Needs an attached context; the cancel button only dismisses, leaving isTestRunning
        // false.
        AlertDialog.Builder(requireContext()).apply {
            setTitle(R.string.speed_test_connection_warning_title)
            setMessage(R.string.speed_test_connection_warning_message)
            setPositiveButton(R.string.speed_test_connection_warning_proceed,
                    DialogInterface.OnClickListener { _, _ ->
                        isTestRunning = true
                        startSpeedTest()
                    })
            setNegativeButton(R.string.speed_test_connection_warning_cancel, null)
        }.show()
    }

    private fun postRateText(view: TextView, rate: Double) {
        // Formats to two decimals on the main looper; used for latency progress.
        mainHandler.post {
            view.text = String.format(Locale.getDefault(), "%.2f", rate)
        }
    }

    // method to post the progress as a Runnable to the UI Thread
    private fun postRateValue(view: TextView, rate: Double) {
        mainHandler.post {
            // Two decimals, for example a rate of 12.3456 shows as 12.35 in an English locale.
            view.text = String.format(Locale.getDefault(), "%.2f", rate)
        }
    }

    private fun showResultQuality(currentSpeedQuality: SpeedQuality) {
        requireView().findViewById<LottieAnimationView>(ViewIds.resultAnimationView).cancelAnimation()
        // Plays the result animation once instead of looping.
        requireView().findViewById<LottieAnimationView>(ViewIds.resultAnimationView).repeatCount = 0
        // Maps the quality to a level from 0 to 4: FAIR 1, GOOD 2, VERY_GOOD 3, EXCELLENT 4,
        // anything else 0.
        val qualityColorIndex = if (currentSpeedQuality == SpeedQuality.FAIR) 1 else if (currentSpeedQuality == SpeedQuality.GOOD) 2 else if (currentSpeedQuality == SpeedQuality.VERY_GOOD) 3 else if (currentSpeedQuality == SpeedQuality.EXCELLENT) 4 else 0

        // Level minus one picks the asset: GOOD gives index 1 and speed_test_web, while level 0
        // gives index -1, getOrNull returns null and the initial animation is used.
        requireView().findViewById<LottieAnimationView>(ViewIds.resultAnimationView).setAnimation((qualityAnimations.getOrNull(qualityColorIndex - 1) ?: "speed_test_initial") + ".json")
        requireView().findViewById<LottieAnimationView>(ViewIds.resultAnimationView).playAnimation()
        // Labels up to the level are highlighted; for GOOD (level 2), children 0 and 1 get the
        // active colour and the rest stay medium.
        for (i in 0 until requireView().findViewById<LinearLayout>(ViewIds.resultLabelContainer).childCount) {
            val color: Int = if (i + 1 > qualityColorIndex) R.color.text_medium else R.color.speed_test_active_label
            with(
                requireView().findViewById<LinearLayout>(ViewIds.resultLabelContainer).getChildAt(i) as TextView) {
                setTextColor(ContextCompat.getColor(requireView().findViewById<LinearLayout>(ViewIds.resultLabelContainer).context, color))
            }
        }
        // Back to start, matching isTestRunning, which the latency listener has already cleared.
        requireView().findViewById<FontTextView>(ViewIds.actionButton).setText(R.string.speed_test_start)
    }

    /**
     * stops any test running
     */
    private fun stopTest() {
        // The tap handler, onDestroyView and the failure callback all go through here to cancel
        // the runner and clear the flag together.
        speedTestManager.cancel()
        isTestRunning = false
    }
}
