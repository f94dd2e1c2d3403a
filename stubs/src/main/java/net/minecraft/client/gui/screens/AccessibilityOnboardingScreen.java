// Stand-in for Minecraft's net.minecraft.client.gui.screens.AccessibilityOnboardingScreen
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The first-launch accessibility screen. */
public class AccessibilityOnboardingScreen extends Screen {
    public AccessibilityOnboardingScreen() {
        super(Component.translatable("accessibility.onboarding.screen.title"));
    }
}
