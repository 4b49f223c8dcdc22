// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (not served):
// registration gives an id made of the sender id and this device's ANDROID_ID; the message type of
// a push is its "message_type" extra, a normal message when there is none.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context contexto;

	private GoogleCloudMessaging(Context contexto) {
		this.contexto = contexto;
	}

	/** A new instance each time; it holds nothing but the application context. */
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) {
		if (senderIds.length == 0)
			throw new IllegalArgumentException("No senderIds");
		return TextUtils.join(",", senderIds) + ":"
				+ Settings.Secure.getString(contexto.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getMessageType(Intent intent) {
		String tipo = intent.getStringExtra("message_type");
		return tipo == null ? MESSAGE_TYPE_MESSAGE : tipo;
	}
}
