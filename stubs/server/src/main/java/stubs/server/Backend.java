package stubs.server;

/**
 * The app's own backend: the paths it calls on the *.example hosts (one path space), grouped by area.
 */
class Backend {

    static void register(StubServer s) {
        State st = s.state();
        s.path("/version", r -> Reply.ok().with("version", st.version));
    }
}
