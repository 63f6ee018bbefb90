/*
 * Mutable holder for one row of the poster info table, with every field public and text and each
 * one also reached through a getter and setter pair.
 */
package unnamed;

/**
 * The owner of media posts, as stored in the poster info table.
 */
public class Poster {

	/**
	 * Each field is null until set. posterAge is text here, unlike the int age of UserInfo and
	 * NewMessageItem, so it must be parsed before comparing. The location pair is also text.
	 * ownerEmail is the value a PostData row shares with its poster.
	 */
	public String ownerEmail, posterName, posterRank, posterActivity, posterGender, posterAge, posterRegId, posterLocLat, posterLocLong, deviceId;

	public String getOwnerEmail() { return ownerEmail; }
	public void setOwnerEmail(String ownerEmail) { this.ownerEmail = ownerEmail; }
	public String getPosterName() { return posterName; }
	public void setPosterName(String posterName) { this.posterName = posterName; }
	public String getPosterRank() { return posterRank; }
	public void setPosterRank(String posterRank) { this.posterRank = posterRank; }
	public String getPosterActivity() { return posterActivity; }
	public void setPosterActivity(String posterActivity) { this.posterActivity = posterActivity; }
	public String getPosterGender() { return posterGender; }
	public void setPosterGender(String posterGender) { this.posterGender = posterGender; }
	public String getPosterAge() { return posterAge; }
	public void setPosterAge(String posterAge) { this.posterAge = posterAge; }
	public String getPosterRegId() { return posterRegId; }
	public void setPosterRegId(String posterRegId) { this.posterRegId = posterRegId; }
	public String getPosterLocLat() { return posterLocLat; }
	public void setPosterLocLat(String posterLocLat) { this.posterLocLat = posterLocLat; }
	public String getPosterLocLong() { return posterLocLong; }
	public void setPosterLocLong(String posterLocLong) { this.posterLocLong = posterLocLong; }
	public String getDeviceId() { return deviceId; }
	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
}
