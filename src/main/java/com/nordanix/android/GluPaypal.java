package com.nordanix.android;

/**
 * PayPal helper behind the purchase dialog. With IAP_PAYPAL_USES_PAYPAL_API off, PayPal goes
 * through the purchase URL as Google Checkout does, so only the button's state is handled here.
 */
public class GluPaypal {
	public static GluPaypal instance = null;

	public GluPaypal() {
		instance = this;
	}

	/**
	 * Called before each show, so that a reopened dialog does not show the button pressed.
	 */
	public void initButton(GluIAP.PaymentServiceView button) {
		button.m_selected = false;
	}
}
