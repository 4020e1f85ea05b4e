package com.welvavex.outdoors.gpsapp.dao;

/** A photo, video or audio file attached to a point. */
public class Media {
	public static final String TYPE_PHOTO = "photo";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_AUDIO = "audio";

	private String filename;
	private final String type;
	private int size;
	private String author;
	private String copyright;
	private String contentType;
	private long timestamp = System.currentTimeMillis();
	private String youTubeMediaID;
	private int serverId = -1;
	private String customMessage;

	/** filenameUri: a URI string, null while server media is not downloaded. type: a TYPE_ constant. */
	public Media(String filenameUri, String type) {
		this.filename = filenameUri;
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/** bytes */
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	/** MIME type; one containing "youtube" means the server holds a YouTube id. */
	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getYouTubeMediaID() {
		return youTubeMediaID;
	}

	public void setYouTubeMediaID(String youTubeMediaID) {
		this.youTubeMediaID = youTubeMediaID;
	}

	/** -1 = not on the server */
	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	/** The text posted with the media. */
	public String getCustomMessage() {
		return customMessage;
	}

	public void setCustomMessage(String customMessage) {
		this.customMessage = customMessage;
	}
}
