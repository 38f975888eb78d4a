package com.openmobile.aca;

import java.security.MessageDigest;

/**
 * STAND-IN for the maker's native ACA password library (JNI), which cannot be had. It derives the
 * passwords in plain Java: hex of SHA-256 over the inputs, 16 characters for an OTP and 24 for a
 * dynamic password. It matches no real server; the local stand-in server only checks what it is
 * configured with.
 */
public class AcaDynamicPasswordJni implements AcaPasswordGenerator
{
    public enum Platform
    {
        eANDROID(1);

        private final int value;

        Platform(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    @Override
    public String getOTPPassword(String authToken, String secret, int platform, String counter, String id)
    {
        return derive("otp", authToken, secret, platform, counter, id, 16);
    }

    @Override
    public String getDynamicPassword(String authToken, String secret, int platform, String counter, String id)
    {
        return derive("dyn", authToken, secret, platform, counter, id, 24);
    }

    private static String derive(String kind, String authToken, String secret, int platform, String counter, String id, int length)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String input = kind + "|" + authToken + "|" + secret + "|" + platform + "|" + counter + "|" + id;
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest(input.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.substring(0, length);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
