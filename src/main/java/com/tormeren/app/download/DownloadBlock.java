/*
 * Immutable record of one byte range of a download, as DownloadChecker writes it to and reads it
 * back from its table.
 */
package com.tormeren.app.download;

/** One saved block of a download: bytes startPos..endPos, completeSize of them done. */
public class DownloadBlock {
	private int blockIndex;
	private int startPos;
	private int endPos;
	/**
	 * Bytes of this block already saved; the stored value changes through
	 * DownloadChecker.updateProgress, never through this object.
	 */
	private int completeSize;
	private String url;
	/**
	 * Key of the owning download; together with blockIndex it is the table's primary key.
	 */
	private String id;

	public DownloadBlock(int blockIndex, int startPos, int endPos,
			int completeSize, String url, String id) {
		this.blockIndex = blockIndex;
		this.startPos = startPos;
		this.endPos = endPos;
		this.completeSize = completeSize;
		this.url = url;
		this.id = id;
	}

	public int getBlockIndex() {
		return blockIndex;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public int getCompleteSize() {
		return completeSize;
	}

	public String getUrl() {
		return url;
	}

	public String getId() {
		return id;
	}
}
