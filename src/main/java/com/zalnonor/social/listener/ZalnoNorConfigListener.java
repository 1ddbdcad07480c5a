/*
 * The two outcomes of loading the config; a failure comes with an error text.
 */
package com.zalnonor.social.listener;

/**
 * Told whether the app's config loaded from the service.
 */
public interface ZalnoNorConfigListener {
    void onInitConfigSuccess();

    void onInitConfigFailure(String error);
}
