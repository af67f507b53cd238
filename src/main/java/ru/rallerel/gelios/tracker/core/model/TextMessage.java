/*
 * TextMessage is a text or photo message kept in Realm under its time as primary key and passed
 * between components as a Parcelable. ClientController sends it as a text message, or reads its
 * path and text to send a photo. The delivered flag records whether the server acknowledged it.
 */
package ru.rallerel.gelios.tracker.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

@RealmClass
public class TextMessage extends RealmObject implements Parcelable {
  /**
   * time is both the Realm key and the time value the controller puts in the outgoing message, so
   * two messages with the same time share one key.
   */
  @PrimaryKey
  private long time;
  private String text;
  private String path;
  private boolean delivered;
  private String type;

  /**
   * Realm needs this public no-argument constructor, and it leaves every field at its Java
   * default.
   */
  public TextMessage() {
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public boolean isDelivered() {
    return delivered;
  }

  public void setDelivered(boolean delivered) {
    this.delivered = delivered;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The read order must match writeToParcel exactly. Any non-zero byte reads back as delivered.
   */
  protected TextMessage(Parcel in) {
    time = in.readLong();
    text = in.readString();
    path = in.readString();
    delivered = in.readByte() != 0;
    type = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(time);
    dest.writeString(text);
    dest.writeString(path);
    // delivered is written as one byte, 1 or 0.
    dest.writeByte((byte) (delivered ? 1 : 0));
    dest.writeString(type);
  }

  @Override
  public String toString() {
    return "TextMessage{" +
        "time=" + time +
        ", text='" + text + '\'' +
        ", path='" + path + '\'' +
        ", delivered=" + delivered +
        ", type='" + type + '\'' +
        '}';
  }

  /**
   * Android finds this creator by its name CREATOR when it rebuilds messages from a Parcel.
   */
  public static final Creator<TextMessage> CREATOR = new Creator<TextMessage>() {
    @Override
    public TextMessage createFromParcel(Parcel in) {
      return new TextMessage(in);
    }

    @Override
    public TextMessage[] newArray(int size) {
      return new TextMessage[size];
    }
  };
}
