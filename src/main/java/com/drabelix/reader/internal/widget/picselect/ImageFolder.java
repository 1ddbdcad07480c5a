/*
 * Mutable holder for a named list of ImageItem entries with an index defaulting to 0.
 */
package com.drabelix.reader.internal.widget.picselect;

import java.util.List;

public class ImageFolder {

    public String name;

    public int selectedIndex = 0;

    public List<ImageItem> images;

}
