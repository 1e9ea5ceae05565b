/*
 * Player of a multiplay game, tied to its game through multiplayId and passed between components
 * as a Parcel. Equality and hashing use only the local row id and the email.
 */
package nl.dorretix.figurerunning.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Player implements Parcelable {
	public Long _id;
	public Long playerId;
	public String name;
	public String email;
	public long multiplayId;
	
	/**
	 * Kept in step with equals so Player works as a HashMap key; playerId and name play no part.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_id == null) ? 0 : _id.hashCode());
		result = prime * result + ((email == null) ? 0 : email.hashCode());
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
		Player other = (Player) obj;
		if (_id == null) {
			if (other._id != null)
				return false;
		} else if (!_id.equals(other._id))
			return false;
		if (email == null) {
			if (other.email != null)
				return false;
		} else if (!email.equals(other.email))
			return false;
		return true;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// playerId is not parcelled, so a received copy has it null.
		dest.writeLong(_id != null ? _id : 0);
		dest.writeLong(multiplayId);
		dest.writeString(name);
		dest.writeString(email);
	}

	public static final Parcelable.Creator<Player> CREATOR = new Parcelable.Creator<Player>() {
		public Player[] newArray(int size) {
			return new Player[size];
		}

		public Player createFromParcel(Parcel source) {
			Player player = new Player();
			player._id = source.readLong();
			// Turns the 0 written for a missing id back into null, so a player without a row still
			// reads as not yet stored.
			if (player._id == 0) {
				player._id = null;
			}
			player.multiplayId = source.readLong();
			player.name = source.readString();
			player.email = source.readString();

			return player;
		}
	};
}
