package com.pridevo.unifi.domain

/**
 * A photo of a place; url is loaded with Glide.
 */
class Photo {
    val url: String = ""
}
