/*
 * Sets device light 0 to full level 100, or to 0, through DeviceControl.
 */
import com.nokia.mid.ui.DeviceControl;

public class BacklightControl {
    public static void turnLightsOn() {
        DeviceControl.setLights(0, 100);
    }

    public static void turnLightsOff() {
        DeviceControl.setLights(0, 0);
    }
}
