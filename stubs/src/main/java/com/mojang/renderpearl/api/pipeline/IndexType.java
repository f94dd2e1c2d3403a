// Stand-in for Mojang's com.mojang.renderpearl.api.pipeline.IndexType
package com.mojang.renderpearl.api.pipeline;

public enum IndexType {
    SHORT, INT
}
