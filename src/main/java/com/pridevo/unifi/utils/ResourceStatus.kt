package com.pridevo.unifi.utils

/** State of a Resource. */
enum class ResourceStatus {
    SUCCESS, ERROR, LOADING
}
