/*
 * Has only one constant, so any choice made on the player type always takes the STREAM path.
 */
package com.brarovex.topbirdringtones;

/**
 * How the player plays tracks: streamed from their place (asset, file or web address).
 */
public enum PlayerType {
    STREAM
}
