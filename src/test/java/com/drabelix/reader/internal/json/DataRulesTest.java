package com.drabelix.reader.internal.json;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.drabelix.reader.internal.entity.AudioBookCollectionInfo;
import com.drabelix.reader.internal.entity.AudioBookInfo;
import com.drabelix.reader.internal.entity.AudioList;
import com.drabelix.reader.internal.json.response.ModifyUserInfoResponse;
import com.drabelix.reader.internal.json.response.SouGouBookContentResponse;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the data classes that the jobs rest on: replies and stored catalogs parse with the
 * app's Gson (only exposed fields), chapter markup becomes text, a chapter survives an Intent.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
	private final Gson exposed = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	@Test
	public void errorReplyKeepsItsCodeMessageAndToken() {
		ModifyUserInfoResponse r = exposed.fromJson("{\"ret\":\"3\",\"msg\":\"原密码错误\",\"token\":\"t1\"}",
				ModifyUserInfoResponse.class);
		assertEquals("3", r.getRet());
		assertEquals("原密码错误", r.getMsg());
		assertEquals("t1", r.getToken());
	}

	@Test
	public void storedCatalogAndChosenChapterKeepTheirFields() {
		BookCatalog catalog = exposed.fromJson("{\"bookId\":\"b1\",\"chapterList\":[{\"chapterid\":\"c9\","
				+ "\"chaptertitle\":\"第九章\",\"url\":\"http://x/9\",\"position\":120,\"length\":64}]}", BookCatalog.class);
		BookCatalogItem item = catalog.getChapterList().get(0);
		BookCatalogItem back = new Intent().putExtra("chapter", item).getParcelableExtra("chapter");
		assertEquals("c9", back.getChapterId());
		assertEquals("第九章", back.getChapterTitle());
		assertEquals("http://x/9", back.getUrl());
		assertEquals(120, back.getPosition());
		assertEquals(64, back.getLength());
	}

	@Test
	public void chapterMarkupBecomesText() {
		SouGouBookContentResponse r = exposed.fromJson("{\"content\":[{\"block\":\"<p>第一段&amp;</p><p>第二段</p>\"}]}",
				SouGouBookContentResponse.class);
		r.xmlToPlainText();
		assertEquals("第一段&\n\n第二段", r.getContent().get(0).getBlock().trim());
	}

	@Test
	public void collectedAudioBookComesBackFromTheCollectionList() {
		AudioBookInfo book = new Gson().fromJson("{\"audioId\":\"a7\",\"name\":\"三体\",\"author\":\"刘\","
				+ "\"anchor\":\"王\",\"coverUrl\":\"http://x/a7.png\"}", AudioBookInfo.class);
		String sent = new Gson().toJson(new AudioList(book));
		AudioBookInfo reopened = new AudioBookInfo(new Gson().fromJson(sent, AudioBookCollectionInfo.class));
		assertEquals("a7", reopened.getAudioId());
		assertEquals("三体", reopened.getName());
		assertEquals("王", reopened.getAnchor());
		assertEquals("http://x/a7.png", reopened.getCoverUrl());
	}
}
