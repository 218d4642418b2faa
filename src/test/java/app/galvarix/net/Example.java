package app.galvarix.net;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The start, kept out of `mvn test` by its name: launches MainActivity on a phone with Bluetooth LE on
 * and an on-device speech recognizer, calls TvLink's method as the page would, and prints what it
 * resolves or rejects and the events heard once the main looper has run.
 * Run: mvn -q test -Dtest=Example -Dcall=NAME -Dargs='{json}'
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);

        Page page = new Page();
        Page.Answer answer = page.call(System.getProperty("call", "bleState"), System.getProperty("args", "{}"));
        // Ten seconds of the main looper's time, so that timed work (a link's timeout, say) runs too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        System.out.println(answer);
        for (Map.Entry<String, JSObject> e : page.events) System.out.println("event " + e.getKey() + " " + e.getValue());
    }
}
