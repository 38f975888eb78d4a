package com.fendatro.smartconnect.activation;

/** Data an activation sends in place of a login token (a voucher activation's token). */
abstract class ActivationData {
	abstract String getToken();
}
