package com.sollevel.conn.events;

import com.renberen.captcha.OnCaptchaResultCallback;
import com.sollevel.events.OMEvent;

/**
 * The captcha screen's result, handed from the screen to the connection engine on the bus.
 */
public class HumanVerifyEvent extends OMEvent {
    private final OnCaptchaResultCallback.CaptchaResult result;

    public HumanVerifyEvent(OnCaptchaResultCallback.CaptchaResult result) {
        this.result = result;
    }

    public OnCaptchaResultCallback.CaptchaResult getResult() {
        return result;
    }
}
