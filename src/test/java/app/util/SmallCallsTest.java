/*
 * Robolectric tests of small utilities: byte-limited substrings, ObjectsUtil's toString builder
 * and null-aware equality, the installed-package check, BleApplication's static accessors and
 * BleDevice's name fallback.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.coloros.ocs.base.util.ObjectsUtil;
import com.coloros.ocs.base.util.PackageInstallChecker;
import com.jalvemex.ringmacplugin.PluginTest;
import com.velraro.ble.BleApplication;
import com.velraro.bleaction.bean.BleDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The small public calls. */
public class SmallCallsTest extends PluginTest {
    @Test
    public void substringByBytesCutsBeforeTheCharacterThatOverflows() {
        // Bytes are counted as in UTF-8, where 'a' is 1 byte and 中 is 3. A limit of 3 stops after
        // 'a', since 1 + 3 = 4 > 3, and a limit of 4 keeps both.
        assertEquals("a", StringUtils.substringByBytes("a中b", 3));
        assertEquals("a中", StringUtils.substringByBytes("a中b", 4));
        assertEquals("a中b", StringUtils.substringByBytes("a中b", 5));
        // An emoji is one code point of 4 bytes, kept or cut whole.
        assertEquals("a", StringUtils.substringByBytes("a\uD83D\uDE00b", 4));
        // With 5 bytes, the 1-byte 'a' and the 4-byte emoji fit exactly, while 'b' would need a
        // sixth.
        assertEquals("a\uD83D\uDE00", StringUtils.substringByBytes("a\uD83D\uDE00b", 5));
    }

    @Test
    public void objectsUtilJoinsEntriesAndComparesNulls() {
        // Entries appear in the order added, a null value prints as null, and the prefix is the
        // simple name of the object's class.
        assertEquals("Object{a=1, b=null}", ObjectsUtil.of(new Object()).add("a", 1).add("b", null).toString());
        assertEquals("String{}", ObjectsUtil.of("x").toString());
        assertTrue(ObjectsUtil.equal(null, null));
        assertFalse(ObjectsUtil.equal(null, "x"));
        assertFalse(ObjectsUtil.equal("x", null));
        // A distinct String instance with the same text counts as equal, so the comparison goes by
        // equals, not identity.
        assertTrue(ObjectsUtil.equal("x", new String("x")));
    }

    @Test
    public void packageInstallCheckerFindsInstalledPackagesOnly() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.installed";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = 10123;
        // Registers the package with Robolectric's package manager shadow; the missing name
        // checked below is never installed.
        shadowOf(app.getPackageManager()).installPackage(info);

        assertTrue(PackageInstallChecker.isAppInstalled(app, "com.example.installed"));
        assertFalse(PackageInstallChecker.isAppInstalled(app, "com.example.missing"));
    }

    @Test
    public void bleApplicationFromTheManifestHandsOutItsHelperUntilCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the application class named in the test manifest, so the app object
        // is a BleApplication.
        assertTrue(app instanceof BleApplication);
        assertSame(app, BleApplication.getBleApplication());
        assertSame(BleApplication.getBleConnectHelper(), BleApplication.getBleConnectHelper());
        assertEquals("2.2.0", BleApplication.getSdkVersion());
        assertEquals("2.0.27", BleApplication.getProtocolVersion());

        Field helper = BleApplication.class.getDeclaredField("bleConnectHelper");
        helper.setAccessible(true);
        // Clears the static helper through reflection; the getter then throws instead of creating
        // a new one.
        helper.set(null, null);
        assertThrows(IllegalStateException.class, BleApplication::getBleConnectHelper);
    }

    @Test
    public void bleDeviceNamesUnknownWithoutAName() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        BleDevice bleDevice = new BleDevice(device, -60, new byte[0], true, null);
        assertEquals("Unknown", bleDevice.getDeviceName());
        assertEquals("AA:BB:CC:DD:EE:01", bleDevice.getMacAddress());

        shadowOf(device).setName("MacPa-01");
        // The name is read from the device on each call, so a later rename shows through.
        assertEquals("MacPa-01", bleDevice.getDeviceName());
    }
}
