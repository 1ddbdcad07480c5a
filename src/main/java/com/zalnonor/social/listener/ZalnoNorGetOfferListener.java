/*
 * ZalnoNorOffer.getOffer calls one of these; the points arrive as available_points.
 */
package com.zalnonor.social.listener;

/**
 * Told the points the user has earned on the task wall.
 */
public interface ZalnoNorGetOfferListener {
    void onGetOfferSuccess(long availablePoints);

    void onGetOfferFailure(String error);
}
