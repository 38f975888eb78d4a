/*
 * Extends ActivationData with a getToken that throws NullPointerException whenever called.
 */
package com.fendatro.smartconnect.activation;

public class StubActivation extends ActivationData {
	String getToken() {
		throw null;
	}
}
