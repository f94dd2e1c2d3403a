// Stand-in for brigadier's com.mojang.brigadier.Message
package com.mojang.brigadier;

public interface Message {
    String getString();
}
