package com.norsatra.gambia.radio;

/** How the screens play their tracks; read from the podcast preferences. */
public enum PlayerType { STREAM }
