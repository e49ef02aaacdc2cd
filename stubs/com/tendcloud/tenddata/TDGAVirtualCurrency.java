/* Stand-in for TalkingData's TDGAVirtualCurrency (not served): each call is written to the log. */
package com.tendcloud.tenddata;

public class TDGAVirtualCurrency {
	public static void onReward(double virtualCurrencyAmount, String reason) {
		TalkingDataGA.log("onReward " + virtualCurrencyAmount + " " + reason);
	}
}
