/*
 * Builds a file-system tree that is filled one level at a time: each node wraps one File, and
 * scanChildren turns that directory's entries into child nodes of this same class, so a caller
 * expands a node by calling scanChildren on it. Entries whose names start with a dot are dropped,
 * the rest are sorted with FileNameComparator, and then regular files without the .txt suffix are
 * skipped.
 */
package com.drabelix.reader.internal.file.tree;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileNode extends FileNodeBase {
    private File file;

    public FileNode(FileNode parent, File file) {
        super(parent);
        this.file = file;
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public String getName() {
        return file.getName();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    private File[] listVisible(File[] files) {
        if (files == null) {
            return null;
        } else {
            List<File> visibleFiles = new ArrayList<>();
            for (int idx = 0; idx < files.length; ++idx) {
                if (!files[idx].getName().startsWith(".")) {
                    visibleFiles.add(files[idx]);
                }
            }
            Collections.sort(visibleFiles, new FileNameComparator());
            return visibleFiles.toArray(new File[visibleFiles.size()]);
        }
    }

    public void scanChildren() {
        // Clearing first makes a repeated scan replace the children rather than append to them.
        clearChildren();
        // listFiles returns null when this node is not a readable directory, and the node is then
        // left with no children.
        File[] subFiles = file.listFiles();
        if (subFiles != null) {
            File[] files = listVisible(subFiles);
            for (int idx = 0; idx < files.length; ++idx) {
                File subFile = files[idx];
                // Filtering runs after sorting, so the kept entries stay in comparator order.
                if (isIgnoredFile(subFile)) continue;
                FileNode node = new FileNode(this, subFile);
                addChild(node);
            }
        }
    }

    // Only directories and .txt files are listed.
    private boolean isIgnoredFile(File file) {
        // Anything that is not a regular file, directories included, is kept; the suffix test is
        // case-sensitive, so a regular file named NOTES.TXT is skipped.
        if (!file.isFile()) {
            return false;
        } else if (file.getPath().endsWith(".txt")) {
            return false;
        }
        return true;
    }

    // Entries of the same kind sort by name; files come before directories.
    class FileNameComparator implements Comparator<Object> {
        /**
         * Hold the names from the latest comparison and are overwritten on every call.
         */
        String leftName;
        String rightName;

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareFiles((File) lhs, (File) rhs);
        }

        public int compareFiles(File file1, File file2) {
            if (file1 != null && file2 != null) {
                if ((file1.isDirectory() && file2.isDirectory()) || (!file1.isDirectory() && !file2.isDirectory())) {
                    leftName = file1.getName();
                    rightName = file2.getName();
                    if (leftName != null && rightName != null) {
                        // String.compareTo orders by character code, so B.txt sorts before a.txt.
                        return leftName.compareTo(rightName);
                    }
                    return 0;
                }
                // For a directory docs and a file a.txt, compare(docs, a.txt) returns 1, so docs
                // is placed after a.txt.
                return file1.isDirectory() ? 1 : -1;
            }
            return 0;
        }
    }
}
