package com.jallalix.remixtiktok;

/**
 * How podcast episodes are played.
 */
public enum PlayerType {
    STREAM
}
