/*
 * Wraps a WebViewDialog with a title and a close URL. The dialog asks checkRedirectUrl whether a
 * visited URL starts with the close URL.
 */
package com.velverel.lib;

import android.content.Context;

public class CSWebView implements WebViewDialog.WebViewDialogDelegate
{
	private WebViewDialog m_dialog;
	private String closeUrl;
	private String title;
	public CSWebView(Context context, String title, String url, String closeUrl)
	{
		m_dialog = new WebViewDialog(context, url, this, true);
		this.closeUrl = closeUrl;
		this.title = title;
	}
	@Override
	public boolean checkRedirectUrl(String url) 
	{
		return !"".equals(closeUrl) && url.startsWith(closeUrl);
	}
	@Override
	public void closeWebView()
	{
	}
	public void show()
	{
		m_dialog.show();
		m_dialog.setTitle(title);
	}
}
