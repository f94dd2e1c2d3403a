// Stand-in for Minecraft's net.minecraft.client.CameraType
package net.minecraft.client;

/** The three camera views F5 cycles through. */
public enum CameraType {
    FIRST_PERSON(true, false),
    THIRD_PERSON_BACK(false, false),
    THIRD_PERSON_FRONT(false, true);

    private final boolean firstPerson;

    /**
     * The mirrored argument is dropped here, unlike Minecraft, which keeps it for isMirrored.
     */
    CameraType(boolean firstPerson, boolean mirrored) {
        this.firstPerson = firstPerson;
    }

    public boolean isFirstPerson() {
        return firstPerson;
    }


}
