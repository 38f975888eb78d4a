package com.pridevo.unifi.domain

/**
 * A country whose hotspots can be downloaded for offline use, as the server's geo endpoints give
 * it. sizeKb is the download size.
 */
class Country {
    var id: String = ""

    var name: String = ""

    var sizeKb: Long = 0
}
