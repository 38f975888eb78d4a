package com.pridevo.unifi.domain

/**
 * The part of a Google Directions answer the app draws: each route's overview polyline (read with
 * snake_case field naming, so `overview_polyline` fills overviewPolyline).
 */
class Directions {
    val routes: List<Route> = emptyList()

    class Route {
        private val overviewPolyline: Polyline? = null

        /** The route as an encoded polyline, for PolyUtil.decode. */
        val encodedPath: String?
            get() = overviewPolyline?.points
    }

    class Polyline {
        val points: String? = null
    }
}
