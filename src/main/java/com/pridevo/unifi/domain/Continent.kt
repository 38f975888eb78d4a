package com.pridevo.unifi.domain

/**
 * A continent with its downloadable countries, as `geo/continents` lists them.
 */
class Continent {
    var name: String = ""

    var countries: List<Country?> = emptyList()

    val countrySize: Int
        get() = countries.size
}
