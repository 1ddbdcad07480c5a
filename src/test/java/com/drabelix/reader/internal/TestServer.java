/*
 * Starts one StubServer per JVM, seeded from a JSON file and bound to a free port by passing 0. It
 * then sets the system property named by HttpHunter to the server's url, so the app's requests go
 * to it. Tests get back the server's State, which they use both to plant data and to check what
 * the app sent. waitFor drives Robolectric's main looper in short steps, so queued callbacks run
 * while a condition is polled against a wall-clock deadline.
 */
package com.drabelix.reader.internal;

import android.os.Looper;

import com.lanlemex.http.HttpHunter;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.State;
import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the stand-in server (stubs/server) started once on a free 127.0.0.1 port, the
 * reader.server setting pointed at it, its state for assertions, and a wait for background work.
 * Call {@link #start()} in a test's setUp.
 */
public final class TestServer {

    /**
     * The one server shared by every test in the JVM; nothing here stops it, so data added by one
     * test stays for the tests after it.
     */
    private static StubServer server;

    private TestServer() {
    }

    /** Starts the server if needed, points the app at it and returns its state. */
    public static synchronized State start() {
        if (server == null) {
            try {
                server = new StubServer(new File("stubs/server/seed.json"));
                server.start(0);
            } catch (Exception e) {
                // Turns a startup failure into an unchecked exception so setUp needs no throws
                // clause; server stays null, so the next call tries again.
                throw new IllegalStateException(e);
            }
        }
        // Set on every call, not only the first, so each test starts with the app pointed at the
        // running server.
        System.setProperty(HttpHunter.SERVER_PROPERTY, server.url());
        return server.state();
    }

    public static State state() {
        // Same as start(), so it also works when no setUp has run.
        return start();
    }

    /** Runs the main looper (10 ms of clock a step) until the condition holds; fails after 30 s (a loaded machine is slow). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Advances the looper clock by 10 ms and runs whatever became due, so delayed posts
            // also fire; the condition is checked only after this step, so even a condition that
            // is already true costs one step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // A real sleep gives background threads time to get the server's answer and post
                // it to the looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
