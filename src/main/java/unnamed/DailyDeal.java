/*
 * Plain holder for one daily offer: the server's fields are kept as text, filled through setters,
 * and DailyDealAdapter reads only getContent(); any field stays null until set.
 */
package unnamed;

/**
 * A daily offer from the server; active is "1" when it can be bought, and the content uses '+'
 * for line breaks.
 */
public class DailyDeal {

	public String id, active, validTill, content;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getActive() { return active; }
	public void setActive(String active) { this.active = active; }
	public void setValidTill(String validTill) { this.validTill = validTill; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
}
