package com.pridevo.unifi.preferences

object AppConfig {
    var MAIN_BASE_URL = "https://api.service.example/api/"
        private set

    var HEAT_MAPS_BASE_URL = "http://heatmaps.service.example/"
        private set

    /**
     * The leading null, passed as the category, drops the category filter from the request.
     */
    val ACCESS_POINT_CATEGORIES = arrayOf(null, "Accommodation", "Airport", "Restaurant", "Other")

    var AUTO_PLAY_INTERVAL = 5000L
        private set
}
