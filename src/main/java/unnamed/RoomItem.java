/*
 * Mutable holder for one room row, with every field public, text, and reached through a getter and
 * setter pair.
 */
package unnamed;

/**
 * A public or user room in the rooms lists; the icon and member count are numbers kept as text.
 */
public class RoomItem {

	/**
	 * Each field is null until set; roomIcon and members must be parsed by the caller before use
	 * as numbers.
	 */
	public String roomId, roomName, roomIcon, members, desc;

	public String getRoomId() { return roomId; }
	public void setRoomId(String roomId) { this.roomId = roomId; }
	public String getRoomName() { return roomName; }
	public void setRoomName(String roomName) { this.roomName = roomName; }
	public String getRoomIcon() { return roomIcon; }
	public void setRoomIcon(String roomIcon) { this.roomIcon = roomIcon; }
	public String getMembers() { return members; }
	public void setMembers(String members) { this.members = members; }
	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }
}
