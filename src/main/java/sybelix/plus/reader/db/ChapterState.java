/*
 * Pairs a stored chapter key with its content length, one per row of queryContentState.
 */
package sybelix.plus.reader.db;

public class ChapterState {
	public String chapterId;
	public int contentLength;
	
	public ChapterState(String chapterId, int contentLength) {
		this.chapterId = chapterId;
		this.contentLength = contentLength;
	}
}
