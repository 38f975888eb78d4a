/*
 * Shows a searchable list of continents and their countries fetched over the network, and hands
 * tapped countries to CountryDownloadService. When the view is created it wires the adapter, view
 * model, search box and update button, binds the service and starts the first load. Each load
 * stores its call in apiCall, and the callback either fills the adapter or places an error layout
 * over rootView, whose retry runs loadContinents again. Two Messengers link the fragment and the
 * service: serviceMessenger, set once binding connects, carries register and unregister requests,
 * and clientMessenger brings progress messages back to ProgressHandler. onDestroyView unregisters,
 * unbinds and cancels the latest call.
 */
package com.pridevo.unifi.fragments

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pridevo.unifi.AnalyticsTracker
import com.pridevo.unifi.NetworkClient
import com.pridevo.unifi.R
import com.pridevo.unifi.UnifiRepository
import com.pridevo.unifi.adapter.CountryAdapter
import com.pridevo.unifi.domain.Continent
import com.pridevo.unifi.domain.Country
import com.pridevo.unifi.listener.ItemClickListener
import com.pridevo.unifi.places.CountryViewModel
import com.pridevo.unifi.preferences.AppPreferences
import com.pridevo.unifi.service.CountryDownloadService
import com.pridevo.unifi.utils.ErrorLayouts
import com.pridevo.unifi.utils.ErrorLayouts.RetryListener
import com.pridevo.unifi.utils.NetworkUtils
import com.pridevo.unifi.utils.ViewUtils
import kotlinx.android.synthetic.main.fragment_country.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class CountryListFragment : Fragment(), RetryListener, ItemClickListener<Country> {
    private lateinit var adapter: CountryAdapter
    private lateinit var viewModel: CountryViewModel
    private lateinit var rootView: ViewGroup
    /**
     * Pending debounced search, created on the first keystroke and reused afterwards, so at most
     * one copy is posted at a time.
     */
    private var searchRunnable: Runnable? = null
    /**
     * Search filter sent with each request; null means no filter.
     */
    private var searchQuery: String? = null
    /**
     * Holds only the most recent request, which onDestroyView cancels, so loadContinents must have
     * assigned it before the view is destroyed.
     */
    private lateinit var apiCall: Call<List<Continent>>

    private lateinit var serviceConnection: ServiceConnection

    /**
     * Assigned only in onServiceConnected; until then reading it throws, which disconnectService
     * catches.
     */
    private lateinit var serviceMessenger: Messenger
    /**
     * Sent to the service as replyTo so progress messages reach ProgressHandler; set to null when
     * the service disconnects.
     */
    private var clientMessenger: Messenger? = Messenger(ProgressHandler())

    private fun initViewModel(context: Context) {
        // Scopes the view model to this fragment through the repository-backed factory, so the
        // same instance is returned while the fragment lives.
        viewModel = CountryViewModel.FACTORY.invoke(
            UnifiRepository(
                context
            )
        ).let {
            ViewModelProvider(this, it)
        }.get(CountryViewModel::class.java)
    }

    private fun loadContinents() {
        progressBar.visibility = View.VISIBLE
        // Sends the default locale string (for example "en_US") together with the current search
        // text.
        apiCall = NetworkClient.main.getContinents(
            Locale.getDefault().toString(), searchQuery
        )
        apiCall.enqueue(object : Callback<List<Continent>> {
            override fun onFailure(call: Call<List<Continent>>, error: Throwable) {
                // A call cancelled by onDestroyView, or a fragment that is no longer attached,
                // must not touch the views or requireContext, which throws when detached.
                if (!call.isCanceled && isAdded) {
                    progressBar.visibility = View.GONE
                    // Shows the offline layout or the server layout depending on connectivity;
                    // both report retry through onRetry.
                    if (!NetworkUtils.isConnectedToInternet(requireContext())) {
                        ErrorLayouts.addNoConnectionLayout(rootView, this@CountryListFragment)
                    } else {
                        ErrorLayouts.addServerErrorLayout(rootView, this@CountryListFragment)
                    }
                }
            }

            override fun onResponse(
                call: Call<List<Continent>>,
                response: Response<List<Continent>>
            ) {
                progressBar.visibility = View.GONE
                // A successful code with a null body is treated the same as an error code.
                if (response.isSuccessful && response.body() != null) {
                    adapter.setContinents(response.body() as List<Continent>)
                } else {
                    ErrorLayouts.addServerErrorLayout(rootView, this@CountryListFragment)
                }
            }
        })
    }

    private fun setupSearch() {
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Debounce: reload only after typing pauses
                if (searchRunnable == null) {
                    // Reads the text when it fires, not when it is scheduled, so the query is
                    // whatever was typed last.
                    searchRunnable = Runnable {
                        searchQuery = searchInput.text.toString()
                        loadContinents()
                    }
                } else {
                    // Restarting the 600 ms wait on every change means that typing at 200 ms
                    // intervals triggers a single load 600 ms after the last key.
                    searchInput.removeCallbacks(searchRunnable)
                }
                searchInput.postDelayed(searchRunnable, 600)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // INVISIBLE keeps the button's space in the layout while the field is empty.
                clearSearchButton.visibility = if (s.length > 0) View.VISIBLE else View.INVISIBLE
            }
        })
        searchInput.setOnClickListener {
            AnalyticsTracker.trackEvent("search", "Countries")
        }
        clearSearchButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                clearSearchButton.visibility = View.GONE
                searchInput.text = null
                ViewUtils.hideSoftKeyboard(searchInput)
                // Null rather than empty, so the next request carries no filter.
                searchQuery = null
                loadContinents()
            }
        })
    }

    /**
     * Tells the service to drop this client before unbinding, so it stops sending to
     * clientMessenger; the unbind still runs if the send throws.
     */
    private fun disconnectService() {
        try {
            // 2: unregister this client from the download service
            val msg: Message = Message.obtain(null, 2)
            msg.replyTo = clientMessenger
            serviceMessenger.send(msg)
        } catch (e: Exception) { // also a view destroyed before the binding came (serviceMessenger unset)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // Skipped when the fragment has no activity.
        activity?.unbindService(serviceConnection)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_country, container, false)
    }

    override fun onDestroyView() {
        disconnectService()

        // Cancelling makes onFailure see isCanceled and leave the destroyed views alone.
        apiCall.cancel()
        super.onDestroyView()
    }

    override fun onRetry() {
        loadContinents()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Kept as the parent to which ErrorLayouts adds its error views.
        rootView = view as ViewGroup
        adapter = CountryAdapter(
            view.context, this
        )
        countryList.setHasFixedSize(true)
        countryList.setAdapter(adapter)
        initViewModel(view.context)
        rootView.findViewById<View>(R.id.updateAllButton).setOnClickListener {v ->
            viewModel.updateAllCountries(v.context)
            AnalyticsTracker.trackEvent("update", "Countries")
        }
        setupSearch()
        bindService()
        loadContinents()
    }

    override fun onItemClicked(country: Country) {
        // Returns without action when detached, because the intent needs a context.
        val activity = activity ?: return
        activity.startService(
            Intent(activity, CountryDownloadService::class.java).apply {
                putExtra("country_id", country.id)
                putExtra("country_name", country.name)
                // The saved state is read from preferences at tap time and passed along with the
                // country's id and name.
                putExtra(
                    "downloaded", AppPreferences.isCountrySaved(
                        activity,
                        country.id
                    )
                )
            })
    }

    private fun bindService() {
        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
                try {
                    // 1: register this client to receive progress updates
                    val msg = Message.obtain(null, 1)
                    msg.replyTo = clientMessenger
                    // Assigned before sending so that disconnectService later talks to the same
                    // service.
                    serviceMessenger = Messenger(service)
                    serviceMessenger.send(msg)
                } catch (e: java.lang.Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }

            override fun onServiceDisconnected(componentName: ComponentName) {
                clientMessenger = null
            }
        }
        // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
        // asynchronously in onServiceConnected.
        activity?.bindService(
            Intent(context, CountryDownloadService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }


    @SuppressLint("HandlerLeak")
    private inner class ProgressHandler : Handler() {
        override fun handleMessage(message: Message) {
            when (message.what) {
                // 3: progress update for a country; arg1 == 1 means finished
                3 -> {
                    // obj must be the country id String, or the cast throws.
                    val countryId = message.obj as String
                    if (message.arg1 == 1) {
                        // requireContext throws if a finish message arrives after detachment.
                        adapter.removeProgress(requireContext(), countryId)
                    } else {
                        adapter.addProgress(countryId)
                    }
                }
            }
        }
    }
}
