/*
 * Callback that reports which list position the user asked to delete.
 */
package com.drabelix.reader.internal.ui;

public interface OnDeleteListener {
    void onDelete(int position);
}
