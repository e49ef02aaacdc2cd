package com.velverel.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/**
 * Plays the WeChat client, which is another program: its package is on the device with the
 * signature the SDK checks for, it takes the requests the SDK sends, and it answers through the
 * game's entry activities the way the SDK expects.
 */
public class WeChatClient {
	public static void install(Activity activity) throws Exception {
		// The SDK accepts the client only if its package carries this signature, read by
		// reflection from the SDK itself.
		Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = "com.tencent.mm";
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
				"com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
		info.signatures = new Signature[] {new Signature((String) signature.get(null))};
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/** The request the SDK sent to the client last, or null. */
	public static Intent request(Activity activity) {
		Intent sent = shadowOf(activity).getNextStartedActivity();
		// getNextStartedActivity takes the intent off the queue. A second call gives the next one
		// or null, and intents to other packages are dropped.
		return sent != null && "com.tencent.mm".equals(sent.getComponent().getPackageName()) ? sent : null;
	}

	/** Answers through the entry activity, as the client does when it is done. */
	public static void answer(Activity activity, BaseResp resp, Class<? extends Activity> entry) {
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = activity.getPackageName();
		args.targetClassName = entry.getName();
		args.content = "weixin://resp";
		args.bundle = bundle;
		MMessageActV2.send(activity, args);
		// send only starts the entry activity. Robolectric does not create it, so it is built here
		// from the started intent so that it delivers the answer.
		Robolectric.buildActivity(entry, shadowOf(activity).getNextStartedActivity()).create();
	}
}
