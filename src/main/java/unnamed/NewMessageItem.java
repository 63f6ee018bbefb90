/*
 * Mutable row model for the new-messages list: every field is public and also reached through
 * getters and setters, so callers may use either way to read or write it.
 */
package unnamed;

/**
 * A sender in the new-messages list. The flag is the unread marker shown as the new-message
 * line and createdAt the formatted time of the message. The list stores no location.
 */
public class NewMessageItem {

	/**
	 * Every text field is null until set; rank and activityLevel are text, so callers parse them
	 * before any numeric use.
	 */
	public String name, email, gender, regId, flag, avatar, createdAt, rank, activityLevel, deviceId, locLat, locLong;
	/**
	 * age is the only int field, and an item never given an age reads 0.
	 */
	public int age;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getAge() { return age; }
	public void setAge(int age) { this.age = age; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getGender() { return gender; }
	public void setGender(String gender) { this.gender = gender; }
	public String getRegId() { return regId; }
	public void setRegId(String regId) { this.regId = regId; }
	public String getFlag() { return flag; }
	public void setFlag(String flag) { this.flag = flag; }
	public String getAvatar() { return avatar; }
	public void setAvatar(String avatar) { this.avatar = avatar; }
	public String getCreatedAt() { return createdAt; }
	public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
	public String getRank() { return rank; }
	public void setRank(String rank) { this.rank = rank; }
	public String getActivityLevel() { return activityLevel; }
	public void setActivityLevel(String activityLevel) { this.activityLevel = activityLevel; }
	public String getDeviceId() { return deviceId; }
	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
	/**
	 * locLat and locLong have getters but no setters, so they change only through their public
	 * fields.
	 */
	public String getLocLat() { return locLat; }
	public String getLocLong() { return locLong; }
}
