/*
 * Retrofit endpoint that fetches Directions between an origin and a destination, both sent as
 * query parameters.
 */
package com.pridevo.unifi.api;

import com.pridevo.unifi.domain.Directions;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface DirectionsService {

    @GET("directions/json?key=YOUR_API_KEY")
    Call<Directions> getDirections(@Query("origin") String origin, @Query("destination") String destination);
}
