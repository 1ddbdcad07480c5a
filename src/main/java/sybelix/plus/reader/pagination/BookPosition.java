/*
 * Pairs a start index with an end index in two public, mutable fields.
 */
package sybelix.plus.reader.pagination;

public class BookPosition {

    public int startIndex;

    public int endIndex;

    public BookPosition(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

}
