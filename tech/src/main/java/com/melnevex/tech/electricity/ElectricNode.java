package com.melnevex.tech.electricity;

/** Anything a copper-wire network connects to: a load, a source or a store. */
public interface ElectricNode {
}
