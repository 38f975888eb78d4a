/*
 * Declares the web service endpoints as a Retrofit interface, with paths relative to the base URL
 * the client is built with. Each method returns a Call, and nothing is sent until the caller
 * executes or enqueues it. Retrofit leaves out a query or form parameter whose value is null, so
 * the nullable arguments are optional filters.
 */
package com.pridevo.unifi.api

import com.pridevo.unifi.domain.AccessPoint
import com.pridevo.unifi.domain.Continent
import com.pridevo.unifi.domain.Country
import com.pridevo.unifi.domain.PlaceDetails
import com.pridevo.unifi.domain.ResponseVersions
import com.pridevo.unifi.domain.SimpleCluster
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    @GET("versions")
    fun getVersions(): Call<ResponseVersions>

    /**
     * When language and query are both null, the request has no parameters and asks for the
     * unfiltered list.
     */
    @GET("geo/continents")
    fun getContinents(@Query("language") language: String?, @Query("query") query: String?): Call<List<Continent>>

    /**
     * Form encoding places the credentials in the request body, not in the URL.
     */
    @FormUrlEncoded
    @POST("travel/activate")
    fun activateTravel(
            @Field("username") username: String?,
            @Field("password") password: String?
    ): Call<ResponseBody>

    /**
     * The Void body is discarded, so the outcome is read only from the HTTP status code.
     */
    @GET("travel/status")
    fun getTravelStatus(@Query("username") username: String?): Call<Void>

    @GET("geo/country")
    fun getCountryForLocation(
            @Query("latitude") latitude: Double,
            @Query("longitude") longitude: Double,
            @Query("language") language: String?
    ): Call<Country>

    /**
     * A favorites list is sent as one repeated favorites parameter per element, for example
     * favorites=a&favorites=b, and a null list adds none.
     */
    @GET("points/nearby")
    fun getNearbyPoints(
            @Query("latitude") latitude: Double,
            @Query("longitude") longitude: Double,
            @Query("type") type: String?,
            @Query("category") category: String?,
            @Query("favorites") favorites: List<String?>?
    ): Call<List<AccessPoint>>

    /**
     * The visible map area is given by its northeast and southwest corners together with the zoom,
     * and the reply is a list of clusters rather than individual points.
     */
    @GET("points")
    fun getPoints(
            @Query("northeastLat") northeastLat: Double,
            @Query("northeastLng") northeastLng: Double,
            @Query("southwestLat") southwestLat: Double,
            @Query("southwestLng") southwestLng: Double,
            @Query("zoom") zoom: Float,
            @Query("type") type: String?,
            @Query("category") category: String?,
            @Query("favorites") favorites: List<String?>?
    ): Call<List<SimpleCluster>>

    @GET("points/geo")
    fun getCountryPoints(@Query("countryId") countryId: String?): Call<List<AccessPoint>>

    @GET("places")
    fun getPlaceDetails(
            @Query("location") location: String?,
            @Query("title") title: String?,
            @Query("address") address: String?,
            @Query("city") city: String?
    ): Call<PlaceDetails>

    /**
     * The coordinates are nullable, so a search can be sent without a position.
     */
    @GET("points/search")
    fun searchPlaces(
            @Query("query") query: String?,
            @Query("latitude") latitude: Double?,
            @Query("longitude") longitude: Double?,
            @Query("language") language: String?
    ): Call<List<AccessPoint>>
}
