/*
 * Holds process-wide reader runtime state in one lazily created instance, which owns a
 * BookEventHub, a LocalBundle and enabled and paused flags. Code reaches it through getInstance
 * and discards it with clearInstance.
 */
package com.drabelix.reader.internal;

import android.content.Context;

import com.lanlemex.util.LocalBundle;
import com.drabelix.reader.internal.task.BookEventHub;

public class ReaderSession {

    private static ReaderSession instance = null;
    protected Context appContext;
    
    private BookEventHub readerModel;
    private LocalBundle localBundle;

    private boolean enabled;
    private boolean initialized;
    private boolean paused;

    /**
     * Only the first call's context is used. Later calls return the existing instance and ignore
     * their argument.
     */
    public static ReaderSession getInstance(Context paramContext) {

        if (instance == null) {
            instance = new ReaderSession(paramContext);
        }

        return instance;
    }

    /**
     * After this call, the next getInstance builds a fresh instance with a new hub and bundle and
     * all flags reset to false.
     */
    public static void clearInstance() {
        instance = null;
    }

    private ReaderSession(Context paramContext) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // retained.
        appContext = paramContext.getApplicationContext();
        
        readerModel = new BookEventHub();
        localBundle = new LocalBundle();
        
        enabled = false;
        initialized = false;
        paused = false;
    }

    public BookEventHub getReaderModel(){
    	return readerModel;
    }
    
    public LocalBundle getLocalBundle(){
    	return localBundle;
    }
    
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean paramBoolean) {
        this.enabled = paramBoolean;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean flag) {
        this.paused = flag;
    }

}
