// Stand-in for Minecraft's net.minecraft.util.Prediction
package net.minecraft.util;

/** Whether a change is also predicted on the client, or made by the server alone. */
public enum Prediction {
    SERVER_ONLY,
    CLIENT_PREDICTED,
    /** Predicted by the client as well. */
    PREDICTED
}
