// Stand-in for Minecraft's net.minecraft.client.tutorial.Tutorial
package net.minecraft.client.tutorial;

/** The new-player hints and the step they are at. */
public class Tutorial {
    private TutorialSteps step = TutorialSteps.MOVEMENT;

    public void setStep(TutorialSteps step) {
        // The step is only stored here; Minecraft also saves it to the options and starts that
        // step's hints.
        this.step = step;
    }

}
