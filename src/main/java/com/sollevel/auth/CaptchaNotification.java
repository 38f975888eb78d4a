/*
 * Authentication notification for captcha flows, holding one of six CaptchaState values and an
 * optional captcha URL; this constructor always passes a response code of 0.
 */
package com.sollevel.auth;

/**
 * Defines captcha event class.
 */
public class CaptchaNotification extends AuthNotification
{

    private CaptchaState captchaState;
    /**
     * Null until setCaptchaUrl is called.
     */
    private String captchaUrl;

    public CaptchaNotification(CaptchaState state)
    {
        super(0);
        captchaState = state;
    }

    public CaptchaState getCaptchaState()
    {
        return captchaState;
    }

    public String getCaptchaUrl()
    {
        return captchaUrl;
    }

    public void setCaptchaUrl(String captchaUrl)
    {
        this.captchaUrl = captchaUrl;
    }

    public enum CaptchaState
    {
        DisplayCaptcha, CloseCaptcha, CloseCaptchaLoginFail, CaptchaSuccess, GatewayReject, Timeout
    }
}
