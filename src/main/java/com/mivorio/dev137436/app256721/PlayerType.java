/*
 * Two ways a track can be played; STREAM is the default preference.
 */
package com.mivorio.dev137436.app256721;

public enum PlayerType {
    STREAM, DOWNLOAD
}
