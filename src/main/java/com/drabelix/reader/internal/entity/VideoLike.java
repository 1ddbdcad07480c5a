/*
 * Holds two int counters and a nested VideoLikeInfo, each exposed by a plain getter and setter;
 * the counters start at 0 and like stays null until it is set.
 */
package com.drabelix.reader.internal.entity;

public class VideoLike {

    private int likeYes;
    private int dislike;
    private VideoLikeInfo like;

    public int getLikeYes() {
        return likeYes;
    }

    public void setLikeYes(int likeYes) {
        this.likeYes = likeYes;
    }

    public int getDislike() {
        return dislike;
    }

    public void setDislike(int dislike) {
        this.dislike = dislike;
    }

    public VideoLikeInfo getLike() {
        return like;
    }

    public void setLike(VideoLikeInfo like) {
        this.like = like;
    }
}
