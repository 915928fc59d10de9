package com.bralara.lagu.malaysia.lengkap;

/** How the player gets a track; the screens only stream. */
public enum PlayerType {
    STREAM
}
