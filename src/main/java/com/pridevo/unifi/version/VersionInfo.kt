/*
 * Version-check result; failures set only the update flag.
 */
package com.pridevo.unifi.version

data class VersionInfo(val isThereUpdate: Boolean,
    val isMandatory: Boolean = false,
    val storeUrl: String = "",
    val storePackage: String = "")
