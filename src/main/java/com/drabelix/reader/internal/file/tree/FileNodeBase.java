/*
 * Base tree node that keeps a fixed parent link and a mutable list of child nodes.
 */
package com.drabelix.reader.internal.file.tree;

import java.util.ArrayList;
import java.util.List;

public abstract class FileNodeBase {
    private FileNodeBase parent;
    private List<FileNodeBase> children;

    public FileNodeBase(FileNodeBase parent) {
        this.parent = parent;
        children = new ArrayList<FileNodeBase>();
    }

    public FileNodeBase getParent() {
        return parent;
    }

    public void addChild(FileNodeBase child) {
        children.add(child);
    }

    public void clearChildren() {
        children.clear();
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this node's children.
     */
    public List<FileNodeBase> getChildren() {
        return children;
    }
}
