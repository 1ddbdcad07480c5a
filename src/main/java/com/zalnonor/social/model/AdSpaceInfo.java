package com.zalnonor.social.model;

/**
 * An ad space of the task wall.
 */
public class AdSpaceInfo {
}
