package com.pridevo.unifi.utils

/**
 * A loaded value with its state, for LiveData. An error may carry a code: 1 no answer or no
 * source, 2 nothing found, 3 network failure.
 */
class Resource<out T> private constructor(val status: ResourceStatus, val data: T?, val code: Int?) {
    companion object {
        fun <T> success(data: T?): Resource<T> = Resource(ResourceStatus.SUCCESS, data, null)

        fun <T> error(code: Int? = null): Resource<T> = Resource(ResourceStatus.ERROR, null, code)

        fun <T> loading(): Resource<T> = Resource(ResourceStatus.LOADING, null, null)
    }
}
