package cn.zenmetix.viral.data;

/**
 * One message from the app server: a title and its HTML contents.
 */
public class MessageData {
	private String title;
	private String contents;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}
}
