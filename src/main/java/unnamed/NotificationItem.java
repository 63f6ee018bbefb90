/*
 * Mutable holder of one notification's text fields; NotificationAdapter reads only getContent().
 * id, content and the media value have both accessors, createdAt can only be set, and title only
 * read.
 */
package unnamed;

/**
 * A notification from the server; the media value is 0 for text and 1 or 2 for a picture or
 * video. The server sends no title.
 */
public class NotificationItem {

	public String id, title, content, createdAt, notificationMedia;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getTitle() { return title; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
	public String getNotificationMedia() { return notificationMedia; }
	public void setNotificationMedia(String notificationMedia) { this.notificationMedia = notificationMedia; }
}
