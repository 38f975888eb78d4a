package com.sollevel.aca;

/**
 * Kinds of ACA server request; the ordinal travels as the HTTP request id.
 */
public enum AcaRequestType
{
    AcaCredRequest, RsUserRetry, SendEmail, AcaCredReissueRequest
}
