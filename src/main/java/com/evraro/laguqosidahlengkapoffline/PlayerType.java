package com.evraro.laguqosidahlengkapoffline;

/** How the player plays a screen's tracks. */
public enum PlayerType { STREAM }
