/*
 * Holds one message's id, content type, URL and content as strings. It is built from JSON or
 * restored from a parcel, so it can travel in a bundle to the message dialog.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One in-app message: HTML shown from its URL (or its content when there is none), or plain text.
 */
public class InappMessage implements Parcelable {

    private final String id;
    private final String contentType;
    private final String url;
    private final String content;

    public InappMessage(String id, String contentType, String url, String content) {
        this.id = id;
        this.contentType = contentType;
        this.url = url;
        this.content = content;
    }

    public static InappMessage fromJson(JSONObject json) {
        return new InappMessage(string(json, "id"), string(json, "contentType"), string(json, "url"),
                string(json, "content"));
    }

    private static String string(JSONObject json, String key) {
        // A missing key and a JSON null both give null rather than the text optString would
        // return; other values, such as a number, come back as text.
        return json == null || json.isNull(key) ? null : json.optString(key);
    }

    public String getId() {
        return id;
    }

    public String getContentType() {
        return contentType;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel, since parcel fields
        // have no names.
        out.writeString(id);
        out.writeString(contentType);
        out.writeString(url);
        out.writeString(content);
    }

    public static final Parcelable.Creator<InappMessage> CREATOR = new Parcelable.Creator<InappMessage>() {
        @Override
        public InappMessage createFromParcel(Parcel in) {
            // Reads id, content type, URL and content in the order they were written.
            return new InappMessage(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public InappMessage[] newArray(int size) {
            return new InappMessage[size];
        }
    };
}
