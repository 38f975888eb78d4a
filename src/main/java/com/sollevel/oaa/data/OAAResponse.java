package com.sollevel.oaa.data;

/**
 * Reply of the OAA server: {"status":"accept"} or {"status":"reject"}.
 */
public class OAAResponse
{
    private String status;

    public String getStatus()
    {
        return status;
    }
}
