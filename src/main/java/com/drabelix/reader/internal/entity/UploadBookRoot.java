/*
 * Bundles a list of UploadBook entries with a device model string. The list reference is stored
 * and returned as given, so null passes through unchanged.
 */
package com.drabelix.reader.internal.entity;

import java.util.List;

public class UploadBookRoot
{
    private List<UploadBook> books;
    private String mobiletype;//手机型号

    public List<UploadBook> getBooks()
    {
        return books;
    }

    public void setBooks(List<UploadBook> books)
    {
        this.books = books;
    }

    public String getMobiletype()
    {
        return mobiletype;
    }

    public void setMobiletype(String mobiletype)
    {
        this.mobiletype = mobiletype;
    }
}
