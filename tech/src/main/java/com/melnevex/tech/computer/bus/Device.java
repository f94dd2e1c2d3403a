/*
 * Interface every bus device implements. Callers learn its identity from info and its operations
 * from ops, then invoke call by operation name with already converted arguments. Renaming is
 * optional and refused by default.
 */
package com.melnevex.tech.computer.bus;

import java.util.List;

/**
 * Something on the data bus that programs can call: a machine, a lab, a rack. Arguments arrive and
 * results leave as plain Java values (see {@link BusValues}); a refusal is a
 * {@link DeviceException} whose message the calling program sees.
 */
public interface Device {

    /** Who it is: stable id, kind and the label it shows. */
    DeviceInfo info();

    /** The operations {@link #call} answers, with their documentation. */
    List<OpSpec> ops();

    /** Runs one operation. */
    Object call(String op, List<Object> args);

    /** Gives the device a new label and returns the label it now shows; most devices cannot be renamed. */
    default String rename(String name) {
        // The refusal names the device's kind from info, for example "battery_bank cannot be
        // renamed".
        throw new DeviceException(info().kind() + " cannot be renamed");
    }
}
