/*
 * Builds one shared OkHttp client with a disk cache and creates three Retrofit services on top of
 * it, one per base URL. initialize must run before main, heatMaps or google is first read, because
 * each lazy builder reads the lateinit httpClient and would throw if it were unset. The Google
 * service parses JSON with snake_case field names, while the other two use default Gson naming.
 * Caching is controlled by the request headers set in initialize, and server caching headers are
 * removed from responses.
 */
package com.pridevo.unifi

import android.content.Context
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.pridevo.unifi.api.ApiService
import com.pridevo.unifi.api.DirectionsService
import com.pridevo.unifi.api.HeatMapService
import com.pridevo.unifi.preferences.AppConfig
import com.pridevo.unifi.utils.NetworkUtils
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

object NetworkClient {

    lateinit var httpClient: OkHttpClient

    private val mainService by lazy {
        Retrofit.Builder()
            .baseUrl(AppConfig.MAIN_BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    private val heatMapsService by lazy {
        Retrofit.Builder()
            .baseUrl(AppConfig.HEAT_MAPS_BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(HeatMapService::class.java)
    }

    private val googleService by lazy {
        Retrofit.Builder()
            .baseUrl(AppConfig.GOOGLE_BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder()
                .setFieldNamingStrategy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create()
            ))
            .build()
            .create(DirectionsService::class.java)
    }

    val main: ApiService
        get() = mainService

    val heatMaps: HeatMapService
        get() = heatMapsService

    val google: DirectionsService
        get() = googleService

    /**
     * Application interceptors run in the order they are added, so the caching headers are set
     * before the logger runs. Online requests accept cached data up to 300 s (5*60) old. Offline
     * requests accept stale data up to 86400 s (24*60*60) old.
     */
    fun initialize(context: Context) {
        httpClient = OkHttpClient.Builder()
            .cache(Cache(
                File(context.cacheDir, "retrofit"),
                10L*1024*1024   // 10 MiB
            ))
            .addNetworkInterceptor(CacheHeaderInterceptor)
            .addInterceptor(Interceptor { chain ->
                val builder = chain.request().newBuilder()

                // Caching
                if (NetworkUtils.isNetworkAvailable(context))
                    builder.header("Cache-Control", "public, max-age=" + 5*60).build()
                else
                    builder.header("Cache-Control", "public, max-stale=" + 24*60*60).build()

                chain.proceed(builder.build())
            })
            .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private object CacheHeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val response = chain.proceed(chain.request())
            val newResponse = response.newBuilder()
            newResponse.removeHeader("Pragma")
            newResponse.removeHeader("Cache-Control")
            return newResponse.build()
        }
    }
}
