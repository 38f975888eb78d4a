package com.openmobile.iSEEL;

import android.util.Base64;

import java.util.ArrayList;

/**
 * STAND-IN for the maker's native iSEEL SPAP encryption library, which cannot be had. Input:
 * username, password, slot, timestamp, key, key version, algorithm. Output: the "encrypted" user
 * name and password, here only URL-safe Base64 of "slot:ts:value" (no secrecy; no '/', which an NAI
 * reads as the end of a routing prefix). Returns Boolean.FALSE when
 * the username or password is missing.
 */
public class SpapEncryptor
{
    public static Object SPAPEncrypt(ArrayList<String> args, ArrayList<StringBuilder> out)
    {
        if (args.size() < 4 || args.get(0) == null || args.get(1) == null || out.size() < 2)
            return Boolean.FALSE;
        String head = args.get(2) + ":" + args.get(3) + ":";
        out.get(0).append(Base64.encodeToString((head + args.get(0)).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
        out.get(1).append(Base64.encodeToString((head + args.get(1)).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
        return Boolean.TRUE;
    }
}
