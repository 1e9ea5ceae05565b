/*
 * Holds a figure's stored fields and in-memory extras, and writes itself to an Android Parcel.
 * writeToParcel and CREATOR.createFromParcel must touch the same fields in the same order: id,
 * type, distance, time, startTime, description, thumbnail, location, moves, figureId, image.
 * Fields outside that sequence, such as sketch, track, tags, metadata and artist, come back unset
 * after a parcel round trip.
 */
package nl.dorretix.figurerunning.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

public class Figure implements Parcelable {
	public static final int TYPE_DRAFT = 1;
	public static final int TYPE_SKETCH = 2;
	public static final int TYPE_GALLERY = 3;
	public static final int TYPE_CURRENT = 4;
	public static final int TYPE_CURRENT_SKETCH = 5;

	public Long _id;
	public int type;
	public float distance;
	public long time;
	/**
	 * Defaults to the creation moment in epoch milliseconds; a parcelled copy takes the sender's
	 * value instead.
	 */
	public long startTime = System.currentTimeMillis();
	public String description;
	public byte[] thumbnail;
	public Long sketch;
	public String location;
	public int moves;

	public String figureId;

	public transient byte[] image;
	public transient List<TrackPoint> track;
	public transient List<String> tags;
	public transient Map<String, Object> metadata;
	public transient Player artist;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null id goes out as 0, and the reader stores that 0 as the id.
		dest.writeLong(_id != null ? _id : 0);
		dest.writeInt(type);
		dest.writeFloat(distance);
		dest.writeLong(time);
		dest.writeLong(startTime);
		dest.writeString(description);
		// The extra length lets the reader allocate the array before readByteArray fills it; a
		// length of 0 means no bytes follow and the field stays null on the reading side.
		dest.writeInt(thumbnail != null ? thumbnail.length : 0);
		if (thumbnail != null && thumbnail.length > 0) {
			dest.writeByteArray(thumbnail);
		}
		dest.writeString(location);
		dest.writeInt(moves);

		dest.writeString(figureId);

		if (image != null) {
			dest.writeInt(image.length);
			dest.writeByteArray(image);
		} else {
			dest.writeInt(0);
		}
	}

	public static final Parcelable.Creator<Figure> CREATOR = new Parcelable.Creator<Figure>() {
		public Figure[] newArray(int size) {
			return new Figure[size];
		}

		public Figure createFromParcel(Parcel source) {
			Figure fig = new Figure();
			fig._id = source.readLong();
			fig.type = source.readInt();
			fig.distance = source.readFloat();
			fig.time = source.readLong();
			fig.startTime = source.readLong();
			fig.description = source.readString();
			int size = source.readInt();
			if (size > 0) {
				fig.thumbnail = new byte[size];
				source.readByteArray(fig.thumbnail);
			}

			fig.location = source.readString();
			fig.moves = source.readInt();

			fig.figureId = source.readString();

			size = source.readInt();
			if (size > 0) {
				fig.image = new byte[size];
				source.readByteArray(fig.image);
			}

			return fig;
		}
	};

}
