/**
 * Key codes of the device's soft keys, as MicroEmulator's default device sends them.
 */
public final class SoftKeys
{
    /**
     * Other devices send other codes; these two are not final.
     */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
}
