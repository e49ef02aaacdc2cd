/*
 * Checks that game start has already initialised and resumed the TalkingData SDK. It then feeds
 * callKey commands through function 3 and compares the recorded SDK calls.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;

import com.fennetor.pkcheshy.GameTestBase;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class PluginTalkingDataTest extends GameTestBase {
	@Test
	public void startInitsTheSdkAndCommandsReachIt() throws Exception {
		// These two start-up calls are why the later comparison skips the first two entries.
		assertEquals("[init TALKING_DATA_APP_ID TALKING_DATA_CHANNEL_ID, onResume]", logged("TalkingData").toString());
		InterfacePlugin talkingData = PluginUtils.loadPlugin("com/velverel/plugin/PluginTalkingData");
		// callKey picks the call: 0 account, 1 reward, 2 purchase, 3 item use, 4 mission by
		// taskType, 5 custom event. The second account command only logs setLevel under u1, and a
		// reward without a number logs nothing.
		String[] commands = {
				"{\"callKey\":0,\"uid\":\"u1\",\"sid\":\"s1\",\"aType\":\"type3\",\"level\":5}",
				"{\"callKey\":0,\"uid\":\"u2\",\"sid\":\"s2\",\"aType\":\"facebook\",\"level\":6}",
				"{\"callKey\":1,\"number\":50,\"reason\":\"quest\"}",
				"{\"callKey\":2,\"item\":\"gem\",\"itemNumber\":3,\"itemPrice\":10}",
				"{\"callKey\":3,\"item\":\"gem\",\"itemNumber\":1}",
				"{\"callKey\":4,\"taskType\":\"Begin\",\"missionId\":\"m1\"}",
				"{\"callKey\":4,\"taskType\":\"Completed\",\"missionId\":\"m1\"}",
				"{\"callKey\":4,\"taskType\":\"Failed\",\"missionId\":\"m2\",\"cause\":\"boss\"}",
				"{\"callKey\":5,\"eventId\":\"shop\",\"params\":{\"tab\":\"gems\",\"n\":2}}",
				"{\"callKey\":1,\"reason\":\"no number\"}"};
		for (String command : commands) {
			talkingData.sendCommand(1, 3, new JSONObject(command));
		}
		List<String> calls = logged("TalkingData");
		assertEquals("[setAccount u1, setGameServer u1 s1, setAccountType u1 TYPE4, setLevel u1 5, setLevel u1 6, "
				+ "onReward 50.0 quest, onPurchase gem 3 10.0, onUse gem 1, onBegin m1, onCompleted m1, onFailed m2 boss, "
				+ "onEvent shop {n=2, tab=gems}]", calls.subList(2, calls.size()).toString());
	}
}
