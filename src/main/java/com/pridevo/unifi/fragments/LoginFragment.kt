/*
 * Signs the user in to the travel service with an email, a password and an accepted-terms
 * checkbox. The login button stays disabled until both fields are non-empty and the box is
 * checked. A click then checks the email format and sends activateTravel through
 * NetworkClient.main. A successful response body is handed to Activation. Its listener stores the
 * username, enables auto-connect, starts ConnectionService, replaces the main fragment with
 * TravelFragment and resumes AppServices if they are suspended. Every error path dismisses the
 * progress dialog and shows a toast, except transport failures, which go to ErrorLayouts. The
 * pending call is kept in loginCall so that onDestroyView can cancel it.
 */
package com.pridevo.unifi.fragments

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fendatro.smartconnect.activation.Activation
import com.pridevo.unifi.AnalyticsTracker
import com.pridevo.unifi.MainActivity
import com.pridevo.unifi.NetworkClient
import com.pridevo.unifi.R
import com.pridevo.unifi.ViewIds
import com.pridevo.unifi.preferences.AppPreferences
import com.pridevo.unifi.service.ConnectionService
import com.pridevo.unifi.travel.IPassInitializer
import com.pridevo.unifi.utils.ErrorLayouts
import com.pridevo.unifi.utils.FontUtils
import com.pridevo.unifi.widget.font.FontCheckBox
import com.pridevo.unifi.widget.font.FontTextInputEditText
import com.pridevo.unifi.widget.font.FontTextView
import com.pridevo.unifi.widget.font.FontTypefaceSpan
import app.network.AppServices
import app.network.ConnectionException
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginFragment : Fragment() {

    /**
     * Holds the latest request; each login replaces it, and onDestroyView cancels whichever is
     * current.
     */
    private var loginCall: Call<ResponseBody>? = null

    /**
     * One watcher serves both fields, and only afterTextChanged acts, rechecking the button state
     * after every edit.
     */
    private fun attachTextWatchers() {
        val textWatcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {
                updateLoginButtonState()
            }
        }

        requireView().findViewById<FontTextInputEditText>(ViewIds.emailInput)
            .addTextChangedListener(textWatcher)
        requireView().findViewById<FontTextInputEditText>(ViewIds.passwordInput)
            .addTextChangedListener(textWatcher)
    }

    private fun setupCredentialsText() {
        val boldNoteText = getString(R.string.login_credentials_text_bold)
        val creditionalsText =
            SpannableString(boldNoteText + " " + getString(R.string.login_credentials_text))
        // The typeface span covers indices 0 up to boldNoteText.length, only the first string; for
        // example, a 5-character bold part styles indices 0 to 4, and the space and second string
        // keep the default font.
        creditionalsText.setSpan(
            FontTypefaceSpan(
                FontUtils.getFontTypeface(
                    context,
                    4
                )
            ),
            0,
            boldNoteText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        requireView().findViewById<TextView>(ViewIds.credentialsTextView).text = creditionalsText
    }

    private fun setupLoginButton() {
        requireView().findViewById<CardView>(ViewIds.loginButtonContainer)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Validation runs before tracking, so the event is recorded on every click,
                    // whether or not a request is sent.
                    validateAndLogin()
                    AnalyticsTracker.trackEvent("Login", "Unifi Travel")
                }
            })

        // The button starts disabled; only updateLoginButtonState, called from the watchers and
        // the checkbox, turns it on.
        setLoginButtonEnabled(false)
    }

    private fun setupTermsCheckBox() {
        // LinkMovementMethod lets links inside the checkbox text receive taps.
        requireView().findViewById<FontCheckBox>(ViewIds.termsCheckBox).movementMethod =
            LinkMovementMethod.getInstance()
        requireView().findViewById<FontCheckBox>(ViewIds.termsCheckBox).setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                    updateLoginButtonState()
                    // Tracked on every toggle, whether checked or unchecked.
                    AnalyticsTracker.trackEvent("Login", "button_click")
                }
            })
    }

    private fun setupWhatIsTravelLink() {
        requireView().findViewById<View>(ViewIds.whatIsTravelTextLayout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    (activity as MainActivity).changeMainFragment(
                        IntroFragment(),
                        true
                    )
                }
            })
    }

    private fun updateLoginButtonState() {
        val email: Editable? = requireView().findViewById<FontTextInputEditText>(ViewIds.emailInput).text
        val password: Editable? =
            requireView().findViewById<FontTextInputEditText>(ViewIds.passwordInput).text
        val termsAccepted: Boolean =
            requireView().findViewById<FontCheckBox>(ViewIds.termsCheckBox).isChecked

        // All three must hold. For example, both fields filled but terms unchecked leaves the
        // button disabled. Only emptiness is checked here; the email format is checked on click.
        setLoginButtonEnabled(email!!.isNotEmpty() && password!!.isNotEmpty() && termsAccepted)
    }

    private fun validateAndLogin() {
        val email: String =
            requireView().findViewById<FontTextInputEditText>(ViewIds.emailInput).text.toString()
        var validData: Boolean
        // Only the email is validated. An invalid address shows an error on its layout and sends
        // nothing; a valid one clears any earlier error before the request.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            validData = false
            requireView().findViewById<TextInputLayout>(ViewIds.emailLayout).error =
                getString(R.string.login_email_invalid)
        } else {
            validData = true
            requireView().findViewById<TextInputLayout>(ViewIds.emailLayout).error = null
        }

        val password: String =
            requireView().findViewById<FontTextInputEditText>(ViewIds.passwordInput).text.toString()
        if (validData) {
            login(email, password)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_login, container, false)

    override fun onDestroyView() {
        // Cancelling makes Retrofit report onFailure with isCanceled true, which LoginCallback
        // ignores.
        if (loginCall != null) {
            loginCall!!.cancel()
        }
        super.onDestroyView()
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        // setupLoginButton disables the button before the watchers and the checkbox listener are
        // attached, so it starts off until the user's input enables it.
        setupCredentialsText()
        setupWhatIsTravelLink()
        setupLoginButton()
        attachTextWatchers()
        setupTermsCheckBox()
    }

    private fun login(email: String, password: String) {
        // Indeterminate dialog shown before the request; each path in LoginCallback and
        // ActivationCallback that shows a message dismisses it.
        val progressDialog: ProgressDialog = ProgressDialog.show(
            context, null,
            resources.getString(R.string.loading_progress_title), true
        )
        // Context is captured now and passed to the callback, which uses it for toasts and
        // ErrorLayouts after the response arrives.
        val context: Context = requireContext()
        loginCall = NetworkClient.main.activateTravel(email, password)
        loginCall?.enqueue(LoginCallback(progressDialog, context, email))
    }

    private fun setLoginButtonEnabled(enabled: Boolean) {
        requireView().findViewById<CardView>(ViewIds.loginButtonContainer).isEnabled = enabled
        requireView().findViewById<FontTextView>(ViewIds.loginButton)
            .setBackgroundResource(if (enabled) R.drawable.gradient_pink_red else R.color.button_disabled)
    }

    /**
     * Inner class so that it and ActivationCallback can reach the fragment's isAdded, activity and
     * fragmentManager.
     */
    inner class LoginCallback(
        private val dialog: ProgressDialog,
        private val context: Context,
        private val email: String
    ) :
        Callback<ResponseBody> {

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            // When the call was cancelled or the fragment is no longer added, nothing is shown.
            if (!call.isCanceled && isAdded) {
                dialog.dismiss()
                ErrorLayouts.handleError(context, t.message)
            }
        }

        override fun onResponse(
            call: Call<ResponseBody>,
            response: Response<ResponseBody>
        ) {
            // The body is read as a string and handed to Activation; an exception from reading it
            // or from starting activation leads to a toast and a Crashlytics record.
            if (response.isSuccessful && response.body() != null) {
                try {
                    val json: String? = response.body()!!.string()
                    val activateCallback = ActivationCallback()
                    Activation(json).activate(activateCallback)
                } catch (exception: Exception) {
                    dialog.dismiss()
                    Toast.makeText(context, R.string.login_activate_error, Toast.LENGTH_SHORT).show()
                    FirebaseCrashlytics.getInstance().recordException(exception)
                }
            } else {
                dialog.dismiss()
                // Status mapping: 406 shows the service-not-available message, 403 the
                // invalid-credentials message, and any other failure the generic server error.
                if (response.code() == 406) {
                    Toast.makeText(context, R.string.login_service_not_available, Toast.LENGTH_SHORT).show()
                } else if (response.code() == 403) {
                    Toast.makeText(context, R.string.login_invalid_credentials, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, R.string.error_server, Toast.LENGTH_SHORT).show()
                }
            }
        }

        inner class ActivationCallback : Activation.ActivationListener {

            /**
             * The error code and message are not used; the same activation error toast is shown
             * for every failure.
             */
            override fun onFail(errorCode: Int, errorMessage: String?) {
                dialog.dismiss()
                Toast.makeText(context, R.string.login_activate_error, Toast.LENGTH_SHORT).show()
            }

            /**
             * Progress notifications are ignored; the dialog stays up until onSuccess or onFail.
             */
            override fun onPostProgress() {}

            override fun onSuccess() {
                dialog.dismiss()
                // The email that was sent is stored as the travel username before auto-connect is
                // enabled and the connection service is started.
                AppPreferences.setTravelUsername(context, email)
                IPassInitializer.enableAutoConnect()
                activity?.startService(Intent(context, ConnectionService::class.java))
                // fragmentManager is null once the fragment is detached; the safe calls then skip
                // the switch to TravelFragment, while the toast and the service start still
                // happen.
                val fragmentTransaction: FragmentTransaction? = fragmentManager?.beginTransaction()
                fragmentTransaction?.replace(R.id.mainFragment, TravelFragment())
                fragmentTransaction?.commit()
                Toast.makeText(context, R.string.login_activate_success, Toast.LENGTH_SHORT).show()
                try {
                    // AppServices are resumed only when suspended; a ConnectionException is
                    // recorded and not rethrown, so the successful login stands.
                    if (AppServices.isSuspended()) {
                        AppServices.resume()
                    }
                } catch (exception: ConnectionException) {
                    FirebaseCrashlytics.getInstance().recordException(exception)
                }
            }
        }
    }
}
