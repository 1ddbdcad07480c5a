package stubs.server;

/**
 * The book sites and other pages the app reads, each serving the seed's books in that site's own
 * page or JSON form, as the app's parser for it reads it.
 */
class Sites {

    static void register(StubServer s) {
        s.host("city.ip138.com", r -> new StubServer.Raw("<html><body><center>您的IP是：[127.0.0.1] 来自：本机</center></body></html>", "GBK", "text/html"));
    }
}
