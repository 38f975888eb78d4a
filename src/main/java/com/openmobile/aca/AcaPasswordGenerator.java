package com.openmobile.aca;

/**
 * Makes the ACA one-time and dynamic passwords from the user's auth token and ACA secret.
 */
public interface AcaPasswordGenerator
{
    String getOTPPassword(String authToken, String secret, int platform, String counter, String id);

    String getDynamicPassword(String authToken, String secret, int platform, String counter, String id);
}
