package stubs.server;

import java.util.List;

/**
 * The spare book sites (the app's "备用源"), as HTML pages in GBK: a search page (the same on each
 * site, as the app's searcher reads it) and, for the sites searched by default, a book's catalog
 * page and its chapter pages, each in the form that the site's chapter source in the app parses.
 * A book's id on these sites is its seed id.
 */
class SpareSites {

    /** Sites searched only: host, then where a book's catalog page is. */
    private static final String[] SEARCH_ONLY = {"www.shuqi6.com /", "www.dingdian.example /book/",
            "www.dingdian-two.example /book/", "www.dingdian-three.example /book/", "www.250sy.example /book/",
            "www.nunusf.example /book/", "www.yueduku.example /book/"};

    /**
     * Sites with catalog and chapters: host, catalog path, catalog head, a chapter's entry (%1$s
     * link, %2$s title), catalog tail, how a chapter is linked (rel: n.html; root: the path from
     * the site root; abs: the whole URL), chapter head and tail around the text.
     */
    private static final String[][] SITES = {
            {"www.luoqiu.com", "/read/", "", "<div class=\"dccss\"><a href=\"%1$s\">%2$s</a></div>", "", "root", "", ""},
            {"www.biquzi.com", "/", "<div id=\"list\"><dl>", "<dd><a href=\"%1$s\">%2$s</a></dd>", "</dl></div>", "root",
                    "<div id=\"content\">", "</div>"},
            {"www.miaobige.com", "/read/", "<div id=\"readerlists\"><ul>", "<li><a href=\"%1$s\" title=\"%2$s\">%2$s</a></li>",
                    "</ul></div>", "root", "<div id=\"content\">", "</div>"},
            {"www.35zw.example", "/book/", "<table><tr>", "<td class=\"ccss\"><a href=\"%1$s\" title=\"%2$s\">%2$s</a></td>",
                    "</tr></table>", "rel", "<div id=\"content\">", "</div>"},
            {"www.80dzs.example", "/book/", "<ul>", "<li><a rel=\"nofollow\" href=\"%1$s\">%2$s</a></li>", "</ul>", "abs",
                    "<div class=\"book_content\" id=\"content\">", "</div>"},
            {"www.45xs.example", "/book/", "<ul class=\"chapterlist\">", "<li><a href=\"%1$s\">%2$s</a></li>", "</ul>", "rel",
                    "<div id=\"content\">", "</div>"},
            {"www.mcwx.example", "/book/", "<dl>", "<dd><a href=\"%1$s\">%2$s</a></dd>", "</dl>", "abs",
                    "<div class=\"ad250\"></div><font>", "</font>"},
            {"www.liumao.example", "/book/", "<div class=\"liebiao_bottom\"><dl>", "<dd><a href=\"%1$s\">%2$s</a></dd>", "</dl></div>",
                    "root", "<div id=\"neirong\">", "</div>"},
            {"www.youyisi.example", "/book/", "<div id=\"chapter\"><dl>", "<dd><a href=\"%1$s\">%2$s</a></dd>", "</dl></div>",
                    "root", "<div id=\"text_area\">", "</div>"},
            {"www.mianhuatang.example", "/book/", "<div class=\"novel_list\"><dl>", "<dd><a href=\"%1$s\">%2$s</a></dd>",
                    "</dl></div>", "rel", "<div class=\"content\">", "</div>"},
            {"www.wksz.example", "/book/", "<table><tr>", "<td class=\"ccss\"><a href=\"%1$s\">%2$s</a></td>", "</tr></table>",
                    "rel", "<div id=\"content\">", "</div>"},
            {"www.klxsw.example", "/book/", "", "<div align=\"left\"><a href=\"%1$s\">%2$s</a></div>", "", "rel",
                    "<div id=\"r1c\">", "</div>"}};

    private static final String[] D8QU = {"www.d8qu.com", "/html/", "<div class=\"chapter\"><ul>", "<li><a href=\"%1$s\">%2$s</a></li>",
            "</ul></div>", "rel", "<div id=\"content\">", "</div>"};

    static void register(StubServer s) {
        State st = s.state();
        for (String site : SEARCH_ONLY) {
            String[] part = site.split(" ");
            s.host(part[0], r -> search(st, r, part[1]));
        }
        for (String[] site : SITES) {
            s.host(site[0], r -> {
                if (r.path.equals("/modules/article/search.php")) {
                    return search(st, r, site[1]);
                }
                String[] part = r.path.split("/");
                State.Book b = st.book(part[part.length - (r.path.endsWith("/") ? 1 : 2)]);
                if (b == null) {
                    return null;
                }
                if (r.path.endsWith("/")) {
                    return catalog(b, site);
                }
                State.Chapter c = Shelf.chapter(st, b.id, part[part.length - 1].replace(".html", ""));
                return c == null ? null : page(site[6] + c.text.replace("\n", "<br/>") + site[7]);
            });
        }
        // The site whose book pages the in-app browser spots: /book/<book>.html, its catalog /html/<book>/ and chapters.
        s.host(D8QU[0], r -> {
            String[] part = r.path.split("/");
            State.Book b = part.length < 3 ? null : st.book(part[2].replace(".html", ""));
            if (b == null) {
                return null;
            }
            if (part[1].equals("book")) {
                return page("<h1 id=\"_52mb_h1\">" + b.title + "</h1><div class=\"cover\"><img src=\"" + b.cover + "\"/><p>" + b.title
                        + "</p><p>作者：<a href=\"#\">" + b.author + "</a></p><p>类别：<a href=\"#\">" + Store.category(st, b)
                        + "</a></p><p>状态：" + b.status + "</p><p>更新：" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(b.updated)
                        + "</p></div><div class=\"intro_info\">" + b.intro + "</div><div class=\"ablum_read\"><span>" + b.title
                        + "</span><span><a href=\"/" + b.id + "/\">开始阅读</a></span></div>");
            }
            if (r.path.endsWith("/")) {
                return catalog(b, D8QU);
            }
            State.Chapter c = Shelf.chapter(st, b.id, part[3].replace(".html", ""));
            return c == null ? null : page(D8QU[6] + c.text.replace("\n", "<br/>") + D8QU[7]);
        });
        // The mobile pages of the first site, where its chapters are read: /wapbook-<book>-<chapter>/.
        s.host("m.luoqiu.com", r -> {
            String[] part = r.path.replace("/", "").split("-");
            State.Chapter c = part.length < 3 ? null : Shelf.chapter(st, part[1], part[2]);
            return c == null ? null : page("<div id=\"nr1\">" + c.text.replace("\n", "<br/>") + "</div>");
        });
    }

    private static Object catalog(State.Book b, String[] site) {
        StringBuilder html = new StringBuilder(site[2]);
        String dir = site[1] + b.id + "/";
        for (int i = 0; i < b.chapters.size(); i++) {
            String n = (i + 1) + ".html";
            String href = site[5].equals("rel") ? n : site[5].equals("root") ? dir + n : "http://" + site[0] + dir + n;
            html.append(String.format(site[3], href, b.chapters.get(i).title));
        }
        return page(html.append(site[4]).toString());
    }

    /** The search page (pages from 0, 10 books a page): a row a book, linking to its catalog page. */
    private static Object search(State st, StubServer.Req r, String bookPath) {
        if (!r.path.equals("/modules/article/search.php")) {
            return null;
        }
        List<State.Book> found = Store.search(st, r.p("searchkey"));
        int from = Math.min(found.size(), Math.max(0, r.i("page", 0)) * 10);
        StringBuilder html = new StringBuilder("<table class=\"grid\">");
        for (State.Book b : found.subList(from, Math.min(found.size(), from + 10))) {
            html.append("<tr><td class=\"title\"><a href=\"").append(bookPath).append(b.id).append("/\">").append(b.title)
                    .append("</a></td><td class=\"author\">").append(b.author).append("</td></tr>");
        }
        return page(html.append("</table>").toString());
    }

    private static StubServer.Raw page(String body) {
        return new StubServer.Raw("<html><body>" + body + "</body></html>", "GBK", "text/html");
    }
}
