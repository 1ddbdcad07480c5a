package stubs.server;

/**
 * Configuration, version and ad paths of the backend.
 */
class Config {

    static void register(StubServer s) {
        State st = s.state();
        s.path("/version", r -> Reply.ok().with("version", st.version));
    }
}
