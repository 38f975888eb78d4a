package com.pridevo.unifi.preferences

object AppConfig {
    /**
     * Host of the web services, a setting: the system property "unifi.server"; by default the stub
     * server on this machine.
     */
    private val SERVER = System.getProperty("unifi.server", "http://127.0.0.1:8089/")!!

    var MAIN_BASE_URL = SERVER + "api/"
        private set

    var HEAT_MAPS_BASE_URL = SERVER
        private set

    /** Google Directions API, on the same setting. */
    var GOOGLE_BASE_URL = SERVER + "maps/api/"
        private set

    /**
     * The leading null, passed as the category, drops the category filter from the request.
     */
    val ACCESS_POINT_CATEGORIES = arrayOf(null, "Accommodation", "Airport", "Restaurant", "Other")

    var AUTO_PLAY_INTERVAL = 5000L
        private set
}
