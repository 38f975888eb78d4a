package com.sollevel.events;

/** A captcha was shown during a connection. */
public class OMConnectionCaptchaEvent extends OMEvent {
}
