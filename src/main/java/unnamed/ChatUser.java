/*
 * A plain holder with one getter and setter per field, and no checks, conversions or defaults.
 */
package unnamed;

/**
 * A user in the online list or a room's member, admin or blocked list. The avatar, rank and
 * activity level are numbers kept as text.
 */
public class ChatUser {

	/**
	 * All text fields are null until set; locLat and locLong hold coordinates as text, to be
	 * parsed by whatever needs numbers.
	 */
	public String name, email, gender, regId, locLat, locLong, flag, subStatus, avatar, rank, activityLevel, deviceId;
	/**
	 * age is the only numeric field and stays 0 when never set.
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
	public String getLocLat() { return locLat; }
	public void setLocLat(String locLat) { this.locLat = locLat; }
	public String getLocLong() { return locLong; }
	public void setLocLong(String locLong) { this.locLong = locLong; }
	public String getFlag() { return flag; }
	public void setFlag(String flag) { this.flag = flag; }
	public String getSubStatus() { return subStatus; }
	public void setSubStatus(String subStatus) { this.subStatus = subStatus; }
	public String getAvatar() { return avatar; }
	public void setAvatar(String avatar) { this.avatar = avatar; }
	public String getRank() { return rank; }
	public void setRank(String rank) { this.rank = rank; }
	public String getActivityLevel() { return activityLevel; }
	public void setActivityLevel(String activityLevel) { this.activityLevel = activityLevel; }
	public String getDeviceId() { return deviceId; }
	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
}
