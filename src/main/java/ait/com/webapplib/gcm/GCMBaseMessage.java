/*
 * Carries one push message's title, text, time, link and notification id, and can travel inside a
 * Parcel, such as an Intent's extras. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them. CREATOR is what Android calls to rebuild the message from a Parcel.
 */
package ait.com.webapplib.gcm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message as the app shows it: in a notification and in the in-app popup.
 */
public class GCMBaseMessage implements Parcelable {

	private String title;
	private String message;
	private long time;
	private String link;
	/**
	 * The public constructor does not set this, so it stays 0 until setNotificationId is called.
	 */
	private int notificationId;

	public GCMBaseMessage(String title, String message, long time, String link) {
		this.title = title;
		this.message = message;
		this.time = time;
		this.link = link;
	}

	protected GCMBaseMessage(Parcel in) {
		title = in.readString();
		message = in.readString();
		time = in.readLong();
		link = in.readString();
		notificationId = in.readInt();
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getLink() {
		return link;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(message);
		dest.writeLong(time);
		dest.writeString(link);
		dest.writeInt(notificationId);
	}

	public static final Creator<GCMBaseMessage> CREATOR = new Creator<GCMBaseMessage>() {
		@Override
		public GCMBaseMessage createFromParcel(Parcel in) {
			return new GCMBaseMessage(in);
		}

		@Override
		public GCMBaseMessage[] newArray(int size) {
			return new GCMBaseMessage[size];
		}
	};
}
