/*
 * Parses HTML with jsoup and appends one SouGouBook per div.book-list-detail element to the
 * caller's list, filling the cover image, name, first author item and description.
 */
package com.drabelix.reader.internal.util;

import android.text.TextUtils;

import com.drabelix.reader.internal.json.entity.SouGouBook;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SouGouBookParser {

	public static void parseBooks(String html,List<SouGouBook> books) {
		// Null or empty html leaves books unchanged, and every parse error is swallowed.
		if(!TextUtils.isEmpty(html)) {
			try {
				Document doc = Jsoup.parse(html);
				Elements divs = doc.select("div.book-list-detail");
				if(divs!=null) {
					for(int i=0;i<divs.size();i++) {
						Element elm = divs.get(i);
						SouGouBook book = new SouGouBook();
						Elements pics = elm.select("img");
						// attr on Elements returns the value from the first matching img that has
						// a src, and an empty value leaves picurl unset.
						String pic_url = pics.attr("src");
						if(!TextUtils.isEmpty(pic_url)) {
							book.setPicurl(pic_url);
						}
						Elements bookname = elm.select("div.bookname");
						// get(0) throws when a block lacks the expected element; the catch then
						// ends the loop, so books added before that block stay in the list and
						// later ones are dropped.
						book.setBookname(bookname.get(0).text());
						Elements authors = elm.select("ul.aut_ul");
						Element aut_ul = authors.get(0);
						Elements author = aut_ul.select("li");
						book.setAuthor(author.get(0).text());
						Elements des = elm.select("div.about02");
						book.setDesc(des.get(0).text());
						books.add(book);
					}
				}
			} catch(Exception e) {
				
			}
		}
		
	}

}
