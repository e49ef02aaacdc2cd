/*
 * Stand-in for the Facebook SDK's ShareDialog (not served). The share screen is started for
 * result; its answer (postId, or error) reaches the registered callback through CallbackManager.
 * Photos need the Facebook app and a picture, and the web and feed dialogs show none.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
	public enum Mode {
		AUTOMATIC, NATIVE, WEB, FEED
	}

	public static final String ACTION_SHARE = "com.facebook.SHARE";

	private final Activity mActivity;
	private int mRequestCode = 64207;

	public ShareDialog(Activity activity) {
		mActivity = activity;
	}

	public boolean canShow(ShareContent content, Mode mode) {
		if (content instanceof ShareLinkContent) {
			return ((ShareLinkContent) content).getContentUrl() != null;
		}
		if (mode == Mode.WEB || mode == Mode.FEED) {
			return false;
		}
		try {
			mActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
			if (photo.getBitmap() == null) {
				return false;
			}
		}
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback, int requestCode) {
		mRequestCode = requestCode;
		callbackManager.registerCallback(requestCode, new CallbackManager.ResultHandler() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				if (data == null) {
					return false;
				}
				if (data.hasExtra("error")) {
					callback.onError(new FacebookException(data.getStringExtra("error")));
				} else if (resultCode == Activity.RESULT_OK) {
					callback.onSuccess(new Sharer.Result(data.getStringExtra("postId")));
				} else {
					callback.onCancel();
				}
				return true;
			}
		});
	}

	public void show(ShareContent content) {
		show(content, Mode.AUTOMATIC);
	}

	/**
	 * Unlike the SDK, which opens the Facebook app or a web dialog, this stub fires an implicit
	 * com.facebook.SHARE intent that carries only the mode and either the link or the photo count,
	 * so startActivityForResult throws when nothing handles that action.
	 */
	public void show(ShareContent content, Mode mode) {
		Intent intent = new Intent(ACTION_SHARE);
		intent.putExtra("mode", mode.name());
		if (content instanceof ShareLinkContent) {
			intent.putExtra("link", String.valueOf(((ShareLinkContent) content).getContentUrl()));
		} else {
			intent.putExtra("photos", ((SharePhotoContent) content).getPhotos().size());
		}
		mActivity.startActivityForResult(intent, mRequestCode);
	}
}
