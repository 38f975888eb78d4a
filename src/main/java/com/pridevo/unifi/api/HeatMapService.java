/*
 * Retrofit endpoint that returns weighted heat map points for an integer zoom level and a
 * coordinate string.
 */
package com.pridevo.unifi.api;

import com.pridevo.unifi.domain.WeightedPoint;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import java.util.List;

public interface HeatMapService {

    @GET("theclient.php")
    Call<List<WeightedPoint>> getHeatMapPoints(@Query("zoom") int zoom, @Query("coord") String coord);
}
