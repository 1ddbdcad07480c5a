/*
 * A mutable holder of three color components, with public fields and no range checks.
 */
package sybelix.plus.reader.view;

public class Rgb {
	public int red;
	public int green;
	public int blue;

	public Rgb(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
}
