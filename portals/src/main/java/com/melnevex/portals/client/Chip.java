package com.melnevex.portals.client;

/** A filter chip above the waypoint list; {@code swatch} is a team colour, or negative for none. */
record Chip(int id, String label, int accent, int swatch) {}
