/*
 * Counts how many characters of a run fit in maxWidth, optionally with extra spacing of cameraX
 * after each character.
 */
package sybelix.plus.reader.text;

import android.text.TextPaint;

import com.lanlemex.util.LogUtil;

import sybelix.plus.reader.pagination.TextLine;

public class TextMeasurer {
	public static int countFittingChars(TextLine line, char charData[],
			int start, int length, float maxWidth, int cameraX, TextPaint paint) {
		if (charData == null) {
			return 0; // empty
		}

		int num = 0;
		try {
			num = paint.breakText(charData, start, length, maxWidth, null);
		} catch (Exception e) {
			LogUtil.x(e);
		}
		if (num <= 0) {
			return 0;
		}

		if (cameraX <= 0) {
			return num;
		}
		float widths[] = new float[num];
		paint.getTextWidths(charData, start, num, widths);

		int count = 0;
		float totalLength = 0;
		// Widths of 10, maxWidth 50 and cameraX 5 give totals of 10, 25 and 40, which fit, then
		// 55, which does not, so count is 3.
		for (int i = 0; i < num; i++) {
			totalLength += widths[i];
			if (totalLength <= maxWidth) {
				count++;
				totalLength += cameraX;
			} else {
				break;
			}
		}
		// All num widths are stored, not only the counted ones, and only on this spacing path.
		line.charWidths = widths;
		return count;
	}
}
