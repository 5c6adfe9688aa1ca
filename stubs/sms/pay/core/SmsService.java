/*
 * Stand-in for the outside SMS billing library (package sms.pay.core), which no registry serves.
 * It holds only the members SmsPaymentScreen calls, written from those calls. It sends nothing
 * and answers "not paid" to every send; only a test sets paid to true.
 */
package sms.pay.core;

import javax.microedition.midlet.MIDlet;

public class SmsService {
	/** The answer send gives. Nothing in the game sets it; a test may. */
	public static boolean paid = false;

	public SmsService(MIDlet midlet) {
	}

	/** {price, report} for the given pay step. */
	public String[] getPriceAndReport(int step) {
		return new String[] { "0", "" };
	}

	public String getXi() {
		return "";
	}

	public String getJi() {
		return "";
	}

	public String getMisroad() {
		return "";
	}

	public String getBeizhu() {
		return "";
	}

	public String getZhishu() {
		return "";
	}

	/** Sends the payment message; true when it is paid. */
	public boolean send(String message) {
		return paid;
	}
}
