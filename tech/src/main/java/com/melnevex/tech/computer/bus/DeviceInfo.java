package com.melnevex.tech.computer.bus;

/** A device's identity on the bus: its stable id, its kind (e.g. "battery_bank") and its label. */
public record DeviceInfo(String id, String kind, String label) {
}
