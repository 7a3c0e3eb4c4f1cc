// Stand-in for the phone's audio devices, for running the program on Robolectric (its host): a
// phone with a USB sound card plugged in. Inputs are the built-in microphone and the USB card
// (44100 Hz), outputs the speaker and an HDMI screen.
package host;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public final class AudioDevices {
    public static final int SOURCE = 1, SINK = 2; // AudioPort's roles

    public final AudioDeviceInfo mic = device(AudioDeviceInfo.TYPE_BUILTIN_MIC, SOURCE, "Mic");
    public final AudioDeviceInfo usb = device(AudioDeviceInfo.TYPE_USB_DEVICE, SOURCE, "Card", 44100);
    public final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, SINK, "Phone");
    public final AudioDeviceInfo hdmi = device(AudioDeviceInfo.TYPE_HDMI, SINK, "TV");

    /**
     * A device as the host reports it (Robolectric leaves the port's role, name and rates unset, and
     * gives inputs the output's type).
     */
    public static AudioDeviceInfo device(int type, int role, String name, int... rates) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        if (role == SOURCE) ReflectionHelpers.setField(port, "mType", ReflectionHelpers.callStaticMethod(
                AudioDeviceInfo.class, "convertDeviceTypeToInternalInputDevice", ClassParameter.from(int.class, type)));
        ReflectionHelpers.setField(port, "mRole", role);
        ReflectionHelpers.setField(port, "mName", name);
        ReflectionHelpers.setField(port, "mSamplingRates", rates);
        return device;
    }

    /** The host reports these devices from now on; returns the host's audio manager. */
    public ShadowAudioManager plugIn(Context context) {
        ShadowAudioManager host = shadowOf(context.getSystemService(AudioManager.class));
        host.setInputDevices(Arrays.asList(mic, usb));
        host.setOutputDevices(Arrays.asList(speaker, hdmi));
        return host;
    }
}
