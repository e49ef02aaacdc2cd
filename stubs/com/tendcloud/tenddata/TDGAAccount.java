/* Stand-in for TalkingData's TDGAAccount (not served): each call is written to the log. */
package com.tendcloud.tenddata;

public class TDGAAccount {
	public enum AccountType {
		TYPE1, TYPE2, TYPE3, TYPE4, TYPE5, TYPE6, TYPE7
	}

	private final String mAccountId;

	private TDGAAccount(String accountId) {
		mAccountId = accountId;
	}

	public static TDGAAccount setAccount(String accountId) {
		TalkingDataGA.log("setAccount " + accountId);
		return new TDGAAccount(accountId);
	}

	public void setGameServer(String gameServer) {
		TalkingDataGA.log("setGameServer " + mAccountId + " " + gameServer);
	}

	public void setAccountType(AccountType type) {
		TalkingDataGA.log("setAccountType " + mAccountId + " " + type);
	}

	public void setLevel(int level) {
		TalkingDataGA.log("setLevel " + mAccountId + " " + level);
	}
}
