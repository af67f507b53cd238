/*
 * Position is a location fix stored in Realm under its time as primary key and passed between
 * Android components as a Parcelable. fromLocation and toLocation convert to and from
 * android.location.Location. Time is kept in whole seconds where Location uses milliseconds, so a
 * round trip drops the sub-second part: 1234567 ms becomes 1234 s and comes back as 1234000 ms.
 * The isSend flag marks whether the fix has been delivered.
 */
package ru.rallerel.gelios.tracker.core.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

@RealmClass
public class Position extends RealmObject implements Parcelable {
  /**
   * Android builds Position objects from a Parcel through this creator, so it must stay public,
   * static and named CREATOR.
   */
  public static final Creator<Position> CREATOR = new Creator<Position>() {
    @Override
    public Position createFromParcel(Parcel source) {
      return new Position(source);
    }

    @Override
    public Position[] newArray(int size) {
      return new Position[size];
    }
  };
  /**
   * The key is time in seconds, so two fixes taken within the same second share one key.
   */
  @PrimaryKey
  private long time;
  private double latitude;
  private double longitude;
  private double altitude;
  private float speed;
  private float bearing;
  private boolean isSend;
  private String provider;

  /**
   * Every field gets an explicit default, so a new Position starts with zeros, isSend false and a
   * non-null provider.
   */
  public Position() {
    this.time = 0;
    this.latitude = 0;
    this.longitude = 0;
    this.altitude = 0;
    this.speed = 0;
    this.bearing = 0;
    this.isSend = false;
    this.provider = "";
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public double getAltitude() {
    return altitude;
  }

  public void setAltitude(double altitude) {
    this.altitude = altitude;
  }

  public float getSpeed() {
    return speed;
  }

  public void setSpeed(float speed) {
    this.speed = speed;
  }

  public float getBearing() {
    return bearing;
  }

  public void setBearing(float bearing) {
    this.bearing = bearing;
  }

  public boolean isSend() {
    return isSend;
  }

  public void setSend(boolean send) {
    isSend = send;
  }

  public String getProvider() {
    return provider;
  }

  public void setProvider(String provider) {
    this.provider = provider;
  }

  @Override
  public String toString() {
    return "Position{" +
        "time=" + time +
        ", latitude=" + latitude +
        ", longitude=" + longitude +
        ", altitude=" + altitude +
        ", speed=" + speed +
        ", bearing=" + bearing +
        ", isSend=" + isSend +
        ", provider=" + provider +
        '}';
  }

  /**
   * Time is cut to whole seconds by integer division, so 1999 ms gives 1. Altitude is rounded to
   * whole metres, so 152.6 is stored as 153.0. isSend keeps its false default.
   */
  public static Position fromLocation(Location location) {
    Position position = new Position();
    position.setTime(location.getTime() / 1000);
    position.setLatitude(location.getLatitude());
    position.setLongitude(location.getLongitude());
    position.setAltitude(Math.round(location.getAltitude()));
    position.setSpeed(location.getSpeed());
    position.setBearing(location.getBearing());
    position.setProvider(location.getProvider());
    return position;
  }

  public static Location toLocation(Position position) {
    // The provider given here is replaced a few lines below by the one stored in the position.
    Location location = new Location("");
    location.setTime(position.getTime() * 1000);
    location.setLatitude(position.getLatitude());
    location.setLongitude(position.getLongitude());
    location.setAltitude(position.getAltitude());
    location.setSpeed(position.getSpeed());
    location.setBearing(position.getBearing());
    location.setProvider(position.getProvider());
    return location;
  }

  /**
   * Fields are read in exactly the order writeToParcel writes them, and any change to one must be
   * mirrored in the other. isSend is true only when the byte read is 1.
   */
  protected Position(Parcel in) {
    this.time = in.readLong();
    this.latitude = in.readDouble();
    this.longitude = in.readDouble();
    this.altitude = in.readDouble();
    this.speed = in.readFloat();
    this.bearing = in.readFloat();
    this.isSend = in.readByte() == 1;
    this.provider = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(this.time);
    dest.writeDouble(this.latitude);
    dest.writeDouble(this.longitude);
    dest.writeDouble(this.altitude);
    dest.writeFloat(this.speed);
    dest.writeFloat(this.bearing);
    // isSend goes out as one byte, 1 or 0, which the parcel constructor turns back into a boolean.
    dest.writeByte(this.isSend ? (byte) 1 : (byte) 0);
    dest.writeString(this.provider);
  }

  /**
   * Every field except isSend is carried over, so the copy always starts as not sent.
   */
  public static Position copy(Position position) {
    Position pd = new Position();
    pd.setTime(position.getTime());
    pd.setLatitude(position.getLatitude());
    pd.setLongitude(position.getLongitude());
    pd.setAltitude(position.getAltitude());
    pd.setSpeed(position.getSpeed());
    pd.setBearing(position.getBearing());
    pd.setProvider(position.getProvider());
    return pd;
  }
}
