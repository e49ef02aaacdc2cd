/* Stand-in for the Facebook SDK's ShareContent (not served). */
package com.facebook.share.model;

public abstract class ShareContent {
}
