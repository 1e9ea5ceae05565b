/*
 * One track position of a figure, either recorded on this device (self) or received for another
 * player, together with its sync state. Coordinates are whole numbers that createGeoPoint passes
 * to the map GeoPoint, and fillPlayer turns the stored playerId and playerName columns into a
 * transient Player. Equality and hashing use only the local row id.
 */
package nl.dorretix.figurerunning.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

public class TrackPoint implements Parcelable {
	public Long _id;
	public long figureId;
	/**
	 * GeoPoint reads these as microdegrees, so 52370000 means 52.37 degrees.
	 */
	public int latitude;
	public int longitude;
	public int color;
	public long timestamp;
	public boolean self = true;
	public boolean synced = false;
	public transient GeoPoint geoPoint;
	public transient Player player;

	public String syncId;
	public long playerId;
	public String playerName;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_id == null) ? 0 : _id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TrackPoint other = (TrackPoint) obj;
		if (_id == null) {
			if (other._id != null)
				return false;
		} else if (!_id.equals(other._id))
			return false;
		return true;
	}

	public void createGeoPoint() {
		geoPoint = new GeoPoint(latitude, longitude);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void fillPlayer() {
		// The Player has no row id; MultiplayController.resolvePlayer finds or creates the real
		// one by playerId.
		player = new Player();
		player.name = playerName;
		player.playerId = playerId;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only these seven fields cross a parcel; self, synced and the player fields come back at
		// their defaults.
		dest.writeLong(_id != null ? _id : 0);
		dest.writeLong(figureId);
		dest.writeInt(latitude);
		dest.writeInt(longitude);
		dest.writeInt(color);
		dest.writeLong(timestamp);
		dest.writeString(syncId);
	}

	public static final Parcelable.Creator<TrackPoint> CREATOR = new Parcelable.Creator<TrackPoint>() {
		public TrackPoint[] newArray(int size) {
			return new TrackPoint[size];
		}

		public TrackPoint createFromParcel(Parcel source) {
			TrackPoint point = new TrackPoint();
			point._id = source.readLong();
			if (point._id == 0) {
				point._id = null;
			}
			point.figureId = source.readLong();
			point.latitude = source.readInt();
			point.longitude = source.readInt();
			point.color = source.readInt();
			point.timestamp = source.readLong();
			point.syncId = source.readString();

			return point;
		}
	};
}
