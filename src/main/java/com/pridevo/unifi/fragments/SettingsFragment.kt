/*
 * Builds the settings screen and wires each row to an action: choosing the app language, opening
 * the legal, FAQ and travel-account screens, and sending a problem report with extracted logs. The
 * report path first checks the storage write permission. If the permission is missing, the result
 * comes back in onRequestPermissionsResult, which starts the report only when it is granted. The
 * travel-account screen is started for a result, and a successful return switches the main
 * activity to the login screen. Both flows are matched by the request codes in the companion
 * object.
 */
package com.pridevo.unifi.fragments

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.network.AppServices
import app.network.ConnectionException
import app.network.LogExtractionCallback
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pridevo.unifi.AnalyticsTracker
import com.pridevo.unifi.FaqListActivity
import com.pridevo.unifi.LegalActivity
import com.pridevo.unifi.MainActivity
import com.pridevo.unifi.R
import com.pridevo.unifi.TravelAccountActivity
import com.pridevo.unifi.ViewIds
import com.pridevo.unifi.preferences.AppPreferences
import com.pridevo.unifi.utils.LinkOpener
import com.pridevo.unifi.utils.ListUtils
import com.pridevo.unifi.widget.font.FontTextView
import java.util.Locale

class SettingsFragment : Fragment() {
    private fun sendLogReport(){
        // An indeterminate dialog covers the screen until extraction reports back or fails at
        // once.
        val dialog = ProgressDialog.show(
            context, null, resources.getString(R.string.loading_progress_title), true
        )
        AnalyticsTracker.trackEvent("Report a problem", "Settings")
        try {
            // Dismissal and sharing are posted through the activity's runOnUiThread; if the
            // fragment has no activity when the callback arrives, neither step runs.
            AppServices.extractLogs(object : LogExtractionCallback {
                override fun onLogExtracted(success: Boolean, zipFilePath: String?) {
                    activity?.runOnUiThread {
                        dialog.dismiss()
                        // A failed extraction only closes the dialog and shows nothing further.
                        if (success) {// send the log archive by e-mail
                            LinkOpener.shareZipFileToEmail(
                                activity,
                                "contact@mail.example",
                                zipFilePath,
                                getString(R.string.settings_report_problem_subject),
                                getString(R.string.settings_report_problem_text)
                            )
                        }
                    }
                }
            })
        } catch (e: ConnectionException) {
            // A ConnectionException thrown while extraction starts closes the dialog and is sent
            // to Crashlytics instead of being shown to the user.
            dialog.dismiss()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
    private fun setupLanguageSelector(){
        requireView().findViewById<FontTextView>(ViewIds.languageTextView).setOnClickListener { selectedView ->
            val languagesValues :Array<out String> = resources.getStringArray(R.array.locale_values)
            // With no stored choice, the device default locale string, such as en_US, is looked up
            // instead, and its index preselects that entry.
            var currentLang = AppPreferences.getLanguage(selectedView.context)
            val langPosition:Int
            if(currentLang == null){
                currentLang =  Locale.getDefault().toString()
            }
            langPosition = ListUtils.indexOf(languagesValues,currentLang)
            val builder: AlertDialog.Builder = AlertDialog.Builder(selectedView.context)
            builder.setTitle(R.string.language_choose)
            // languages_list supplies the visible names and locale_values the stored codes, read
            // by the same index, so both arrays must keep the same order and length.
            builder.setSingleChoiceItems(R.array.languages_list, langPosition) { dialog, which ->
                AppPreferences.setLanguage(selectedView.context,languagesValues[which])
                dialog.dismiss()
                activity?.recreate()//change language
                // The chosen code is part of the event name, so each language is tracked as its
                // own event.
                AnalyticsTracker.trackEvent("Choose Language ${languagesValues[which]}", "Settings")
            }
            builder.show()
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Acts only on a RESULT_OK return from the travel-account screen started with
        // TRAVEL_ACC_LOGIN; any other result leaves settings on screen.
        if (requestCode == TRAVEL_ACC_LOGIN && resultCode == Activity.RESULT_OK) {
            if (activity != null){
                val mainActivity : MainActivity = (activity as MainActivity)
                // Swaps in LoginFragment and selects tab 1 so the tab bar matches it; the cast
                // assumes MainActivity hosts this fragment.
                mainActivity.changeMainFragment(LoginFragment(), false)
                mainActivity.setTabSelected(1)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // An empty result, as from an interrupted request, or a denial does nothing, so the
            // user must tap the report row again.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendLogReport()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Rows are wired here and not in onCreateView because requireView() only works after the
        // view has been returned.
        setupLanguageSelector()
        requireView().findViewById<FontTextView>(ViewIds.legalTermsTextView).setOnClickListener {
            startActivity(Intent(context, LegalActivity::class.java))
        }
        view.findViewById<View>(R.id.faqTextView).setOnClickListener {
            val faqIntent = Intent(context,FaqListActivity::class.java)
            startActivity(faqIntent)
        }
        requireView().findViewById<FontTextView>(ViewIds.travelAccTextView).setOnClickListener {
            // Started for a result so onActivityResult can react when the screen returns
            // RESULT_OK.
            startActivityForResult(
                Intent(context, TravelAccountActivity::class.java),
                TRAVEL_ACC_LOGIN
            )
        }

        requireView().findViewById<FontTextView>(ViewIds.reportTextView).setOnClickListener { view ->
            val context: Context? = view.context
            // The permission is checked on every tap; once it is granted, the report starts right
            // away.
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_STORAGE_PERMISSION)
            } else {
                sendLogReport()
            }
        }
        val versionTextView = view.findViewById<TextView>(R.id.versionTextView)
        // The version shown is a fixed string passed into the formatted resource, not read from
        // the installed package.
        versionTextView.text = getString(R.string.settings_app_version, "2.5.0");
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * These codes only need to differ from each other within this fragment; they send each
         * result to the right handler above.
         */
        private const val TRAVEL_ACC_LOGIN = 100
        private const val REQUEST_STORAGE_PERMISSION = 4321
    }
}
