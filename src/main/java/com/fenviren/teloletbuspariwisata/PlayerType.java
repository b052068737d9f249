/*
 * Player types; STREAM is the only value declared here.
 */
package com.fenviren.teloletbuspariwisata;

public enum PlayerType {
    STREAM
}
