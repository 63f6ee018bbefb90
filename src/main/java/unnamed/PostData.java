/*
 * Mutable holder for one row of the offline posts table. Every field is text, public, and also
 * reached through a getter and setter pair, so loading code may use either.
 */
package unnamed;

/**
 * A media post as stored in the offline posts table; type, rank, activity and rating are numbers
 * kept as text.
 */
public class PostData {

	/**
	 * Each field is null until set. ownerEmail, posterName, posterRank, posterActivity and
	 * deviceId are also fields of Poster, so a post and its owner can be matched on ownerEmail.
	 * postRating and the other numeric fields must be parsed by the caller before any arithmetic.
	 */
	public String postId, ownerEmail, postDesc, iconPath, postType, postName, posterName, posterRank, posterActivity, deviceId, postRating;

	public String getPostId() { return postId; }
	public void setPostId(String postId) { this.postId = postId; }
	public String getOwnerEmail() { return ownerEmail; }
	public void setOwnerEmail(String ownerEmail) { this.ownerEmail = ownerEmail; }
	public String getPostDesc() { return postDesc; }
	public void setPostDesc(String postDesc) { this.postDesc = postDesc; }
	public String getIconPath() { return iconPath; }
	public void setIconPath(String iconPath) { this.iconPath = iconPath; }
	public String getPostType() { return postType; }
	public void setPostType(String postType) { this.postType = postType; }
	public String getPostName() { return postName; }
	public void setPostName(String postName) { this.postName = postName; }
	public String getPosterName() { return posterName; }
	public void setPosterName(String posterName) { this.posterName = posterName; }
	public String getPosterRank() { return posterRank; }
	public void setPosterRank(String posterRank) { this.posterRank = posterRank; }
	public String getPosterActivity() { return posterActivity; }
	public void setPosterActivity(String posterActivity) { this.posterActivity = posterActivity; }
	public String getDeviceId() { return deviceId; }
	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
	public String getPostRating() { return postRating; }
	public void setPostRating(String postRating) { this.postRating = postRating; }
}
