/*
 * Picks the scraper for a shelf book by matching its server tag against a fixed set of string
 * keys. Each key maps to one ChapterSource subclass, which is built with the loader's context and
 * the book. A null book or an unknown tag gives null, so callers must check the result before
 * asking it for a catalog or a chapter. The constructor also fills a map of name and URL options.
 */
package com.drabelix.reader.internal.site;

import android.content.Context;

import com.drabelix.reader.internal.entity.ShelfBook;

import java.util.HashMap;

public class BookChapterLoader {

	/**
	 * Every source this loader creates receives this same context.
	 */
	Context context;

	public BookChapterLoader(Context context) {
		this.context = context;
		
		// The map has to exist before initSources runs, since that method clears and refills it.
		sources = new HashMap<String, SourceOption>();
		initSources();
	}

	HashMap<String, SourceOption> sources;

	/**
	 * Clearing first means a repeated call leaves no stale entries, and afterwards the map holds
	 * exactly one option.
	 */
	private void initSources() {
		sources.clear();
		sources.put("sougou", new SourceOption().withName("搜狗").withUrl(""));
	}

	/**
	 * Tags are compared exactly and case-sensitively, with the literal first so that a null tag
	 * falls through to null instead of throwing. For example, "dingdian_two" matches only its own
	 * branch and not "dingdian", because equals compares whole strings. Each call builds a new
	 * source, so books never share one.
	 */
	public ChapterSource createSource(ShelfBook book) {
		ChapterSource source = null;
		if (book != null) {
			if ("sougou".equals(book.getServertag())) {
				source = new SouGouBookSource(context, book);
			} else if ("baidu".equals(book.getServertag())) {
				source = new BaiduBookSource(context, book);
			} else if ("biquge".equals(book.getServertag())) {
				source = new BiqugeBookSource(context, book);
			} else if ("luoqiu".equals(book.getServertag())) {
				source = new LuoqiuSite(context, book);
			} else if ("shuqi".equals(book.getServertag())) {
				source = new ShuqiBookSource(context, book);
			} else if ("dingdian".equals(book.getServertag())) {
				source = new DingdianBookSource(context, book);
			} else if ("miaobige".equals(book.getServertag())) {
				source = new MiaobigeSite(context, book);
			} else if ("250sy".equals(book.getServertag())) {
				source = new LinkListBookSource(context, book);
			} else if ("35zw".equals(book.getServertag())) {
				source = new ThirtyFiveZwBookSource(context, book);
			} else if ("80dzs".equals(book.getServertag())) {
				source = new LinkListSite(context, book);
			} else if ("dingdian_two".equals(book.getServertag())) {
				source = new TableListSite(context, book);
			} else if ("dingdian_three".equals(book.getServertag())) {
				source = new DingdianThreeBookSource(context, book);
			} else if ("45xs".equals(book.getServertag())) {
				source = new SiteSourceChapterList(context, book);
			} else if ("nunusf".equals(book.getServertag())) {
				source = new HtmlTableBookSource(context, book);
			} else if ("yueduku".equals(book.getServertag())) {
				source = new SiteSourceLiChapter(context,book);
			} else if ("mcwx".equals(book.getServertag())) {
				source = new DlListSite(context,book);
			} else if ("dibaqu".equals(book.getServertag())) {
				source = new DibaquBookSource(context,book);
			}else if ("liumao".equals(book.getServertag())) {
				source = new LiebiaoSite(context,book);
			}else if ("youyisi".equals(book.getServertag())) {
				source = new SiteSourceDdList(context,book);
			}else if ("mianhuatang".equals(book.getServertag())) {
				source = new NovelListSite(context,book);
			}else if ("wksz".equals(book.getServertag())) {
				source = new SiteSourceCcss(context,book);
			}else if ("klxsw".equals(book.getServertag())) {
				source = new AlignedLinkSite(context,book);
			}else if ("xxsw".equals(book.getServertag())) {
				source = new SiteSourceChapterDiv(context,book);
			}else if ("zhuishu".equals(book.getServertag())) {
				source = new ZhuiShuSource(context,book);
			}else if ("server".equals(book.getServertag())) {
				source = new TheServerBookSource(context,book);
			}
			
		}
		return source;
	}

	/**
	 * A fluent holder for a display name and a URL. Each with method sets one field and returns
	 * the same instance so calls can be chained.
	 */
	static class SourceOption {
		String name;
		String url;

		public SourceOption withName(String name) {
			this.name = name;
			return this;
		}

		public SourceOption withUrl(String url) {
			this.url = url;
			return this;
		}
	}
}
