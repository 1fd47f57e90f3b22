/*
 * An Android Handler whose messages run on the given Looper through the given Callback, carrying a
 * Context they can reach.
 */
package de.pelrivo.webapp.library.web.webbridge.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GeneralHandler extends Handler {
	public final Context mContext;

	public GeneralHandler(Context context, Looper looper, Callback callback) {
		super(looper, callback);
		this.mContext = context;
	}
}
