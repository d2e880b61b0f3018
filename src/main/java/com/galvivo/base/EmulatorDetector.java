/*
 * Scores the running device against several emulator profiles, and can also dump a text inventory
 * of the device. checkEmulator runs every check method. Each check builds an Emulator and adds
 * hits for the markers it finds in Build fields, input device names, sensor names or files on
 * disk, and the profile's rate is its hits times a fixed weight. The seven named profiles are
 * sorted by rate and the top one wins if it scored; the weight-1 Unknown profile is used only when
 * none of them did. getDeviceListing gathers build fields, devices, Wi-Fi data, file listings,
 * features, environment and system properties into one string, which logcat writes line by line to
 * the logger set up in the constructor.
 */
package com.galvivo.base;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.view.InputDevice;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class EmulatorDetector {
    private static final String TAG = "EmulatorDetector";

    /**
     * Supplies the sensor, Wi-Fi, activity and package services and the app's directories; it must
     * be non-null before any sensor-reading check or getDeviceListing runs.
     */
    private Activity _activity;
    /**
     * Stays null if both lookups in the constructor throw; logcat is its only user.
     */
    private java.util.logging.Logger _logger;

    /**
     * Profile names, stored in each Emulator as emulatorName and as the first line of its
     * causeDetail.
     */
    public static final String Genymotion = "Genymotion";
    public static final String BlueStacks = "BlueStacks";
    public static final String Nox = "Nox";
    public static final String MEmu = "MEmu";
    public static final String Andy = "Andy";
    public static final String KoPlayer = "KoPlayer";
    public static final String Default = "DefaultAndroid";
    public static final String Unknown = "Unknown";

    public EmulatorDetector(Activity a) {
        _activity = a;

        try {
            // Tries a named logger first and falls back to an anonymous one; if both fail, the
            // exception is swallowed and _logger stays null.
            _logger = java.util.logging.Logger.getLogger("EmulatorDetector", null);
        }
        catch (Exception ex) {
            try {
                _logger = java.util.logging.Logger.getAnonymousLogger();
            } catch(Exception ex2) { }
        }
    }

    /**
     * Returns the best-scoring named profile, else the Unknown profile if it scored, else null.
     * Example: one BlueStacks hit (rate 1×10 = 10) beats one Andy hit (rate 1×5 = 5). An Unknown
     * profile with three hits (rate 3) is returned only when all seven named rates are 0.
     */
    public Emulator checkEmulator() throws Exception {
        Emulator gm = checkGenymotion();
        Emulator bs = checkBlueStacks();
        Emulator am = checkAndyEmulator();
        Emulator nm = checkNoxEmulator();
        Emulator mm = checkMemuEmulator();
        Emulator kp = checkKoPlayerEmulator();
        Emulator aa = checkDefaultAndroidEmulator();
        // Computed up front but kept out of the sorted list, so its low weight never competes with
        // the named profiles.
        Emulator ua = checkUnknownEmulator();

        // Arrays.asList gives a fixed-size list backed by the array, which Collections.sort can
        // reorder in place.
        List<Emulator> emulators = Arrays.asList(gm, bs, am, nm, mm, kp, aa);
        // compareTo puts higher rates first, so after sorting index 0 holds the highest rate.
        Collections.sort(emulators);

        Emulator retEmulator = null;
        // A top rate of 0 means every named profile scored zero.
        if (emulators.get(0).getRate() > 0)
            retEmulator = emulators.get(0);
        else if (ua.getRate() > 0)
            retEmulator = ua;

        return retEmulator;
    }

    /**
     * Accumulates hits for one profile. Each increaseRate adds one to the count and appends its
     * cause, and getRate scales the count by the weight fixed at construction. It is an inner
     * class, so each instance belongs to an EmulatorDetector.
     */
    public class Emulator implements Comparable {
        private int iRate = 0;
        private final int iWeight;
        public String emulatorName = "";
        public String causeDetail = "";

        public Emulator(int nWeight, String name) {
            this.iWeight = nWeight;
            emulatorName = name;
            // Cause text starts with the profile name, so getCause yields the name followed by one
            // line per hit.
            causeDetail += name;
        }

        public void increaseRate(String cause) {
            iRate++;
            causeDetail +=  "\n" + cause;
        }

        public String getEmulatorName() {
            return emulatorName;
        }

        /**
         * Example: three hits at weight 5 give 15.
         */
        public int getRate() {
            return iRate * iWeight;
        }

        public String getCause() {
            return causeDetail;
        }

        @Override
        public int compareTo(Object arg0) {
            if (arg0 instanceof Emulator)
            {
                Emulator other = (Emulator) arg0;
                if (getRate() < other.getRate())
                    return 1;
                else
                    return -1;
            }
            else
                return 0;
        }
    }

    /**
     * Weight 5. Adds one hit per matching Build field, per input device or sensor whose name
     * carries the marker, and per init script found at the filesystem root.
     */
    protected Emulator checkGenymotion() throws Exception {
        Emulator emulator = new Emulator(5, Genymotion);
        if (Build.PRODUCT.equals("vbox86p"))
            emulator.increaseRate("Build.PRODUCT = " + Build.PRODUCT);

        if (Build.MANUFACTURER.contains("Genymotion"))
            emulator.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER);

        if (Build.DEVICE.equals("vbox86p"))
            emulator.increaseRate("Build.DEVICE = " + Build.DEVICE);

        if (Build.HARDWARE.equals("vbox86"))
            emulator.increaseRate("Build.HARDWARE = " + Build.HARDWARE);

        if (Build.FINGERPRINT.contains("vbox86p"))
            emulator.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT);

        // getDevice returns null for an id with no device, so such ids are skipped rather than
        // dereferenced.
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int id : deviceIds) {
            InputDevice iDevice = InputDevice.getDevice(id);
            if (iDevice != null && iDevice.getName().contains("Genymotion"))
                emulator.increaseRate("InputDevice contain " + iDevice.getName());
        }

        // Sensor reads go through the stored Activity, so a null Activity fails here and the
        // exception propagates out of checkEmulator.
        SensorManager sensorManager = (SensorManager)_activity.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : sensorList) {
            if (sensor != null && sensor.getName().contains("Genymotion"))
                emulator.increaseRate("Sensor contain " + sensor.getName());
        }

        if (FileExist("/init.vbox86.rc"))
            emulator.increaseRate("/init.vbox86.rc is Exist");

        if (FileExist("/init.vbox86p.rc"))
            emulator.increaseRate("/init.vbox86p.rc is Exist");

        return emulator;
    }

    protected Emulator checkBlueStacks() throws Exception {
        // Weight 10, twice that of the other named profiles, so one hit here matches two hits in
        // another profile.
        Emulator emulator = new Emulator(10, BlueStacks);
        try {
            // glGetString needs a current GL context on the calling thread. Without one it may
            // return null or throw; both are tolerated so that the later checks still run.
            String render = GLES20.glGetString(GLES20.GL_RENDERER);
            if (render != null && render.contains("Bluestacks")) {
                emulator.increaseRate("GLES20.GL_RENDERER = " + render);
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }

        try {
            // Builds the path <external storage>/windows/BstSharedFolder; any failure while
            // resolving storage just skips this check.
            File sharedFolder = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder");

            if (sharedFolder.exists())
                emulator.increaseRate("Environment.getExternalStorageDirectory() has \"windows/BstShredFolder\"");
        } catch (Exception e) {

        }

        int[] deviceIds = InputDevice.getDeviceIds();
        for (int id : deviceIds) {
            InputDevice iDevice = InputDevice.getDevice(id);
            if (iDevice != null && iDevice.getName().contains("BlueStacks"))
                emulator.increaseRate("InputDevice contain " + iDevice.getName());
        }

        return emulator;
    }

    protected Emulator checkAndyEmulator() throws Exception {
        // Mixes substring tests with exact matches on DEVICE and MODEL; each match adds one hit at
        // weight 5.
        Emulator emulator = new Emulator(5, Andy);

        if (Build.PRODUCT.contains("Andy"))
            emulator.increaseRate("Build.PRODUCT = " + Build.PRODUCT);

        if (Build.MANUFACTURER.contains("Andy"))
            emulator.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER);

        if (Build.BRAND.contains("Andy"))
            emulator.increaseRate("Build.BRAND = " + Build.BRAND);

        if (Build.DEVICE.equals("Andy"))
            emulator.increaseRate("Build.DEVICE = " + Build.DEVICE);

        if (Build.MODEL.equals("Andy"))
            emulator.increaseRate("Build.MODEL = " + Build.MODEL);

        if (Build.FINGERPRINT.contains("Andy"))
            emulator.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT);

        if (FileExist("/init.andy.rc"))
            emulator.increaseRate("/init.andy.rc is Exist");

        return emulator;
    }

    protected Emulator checkNoxEmulator() throws Exception {
        Emulator emulator = new Emulator(5, Nox);

        int[] deviceIds = InputDevice.getDeviceIds();
        for (int id : deviceIds) {
            InputDevice iDevice = InputDevice.getDevice(id);
            // The name is upper-cased before matching, so case is ignored.
            if (iDevice != null && iDevice.getName().toUpperCase().contains("NOX"))
                emulator.increaseRate("InputDevice contain " + iDevice.getName());
        }
        if (FileExist("/init.nox.rc"))
            emulator.increaseRate("/init.nox.rc is Exist");

        return emulator;
    }

    protected Emulator checkMemuEmulator() throws Exception {
        // Scores only from input device names, matched case-insensitively.
        Emulator emulator = new Emulator(5, MEmu);

        int[] deviceIds = InputDevice.getDeviceIds();
        for (int id : deviceIds) {
            InputDevice iDevice = InputDevice.getDevice(id);
            if (iDevice != null && iDevice.getName().toUpperCase().contains("MEMU"))
                emulator.increaseRate("InputDevice contain " + iDevice.getName());
        }
        return emulator;
    }

    protected Emulator checkKoPlayerEmulator() throws Exception {
        // Scores from input device names (case-insensitive), sensor names and three file paths, at
        // weight 5 per hit.
        Emulator emulator = new Emulator(5, KoPlayer);

        int[] deviceIds = InputDevice.getDeviceIds();
        for (int id : deviceIds) {
            InputDevice iDevice = InputDevice.getDevice(id);
            if (iDevice != null && iDevice.getName().toUpperCase().contains("TTVM"))
                emulator.increaseRate("InputDevice contain " + iDevice.getName());
        }

        SensorManager sensorManager = (SensorManager)_activity.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : sensorList) {
            if (sensor != null && sensor.getName().contains("TiantianVM"))
                emulator.increaseRate("Sensor contain " + sensor.getName());
        }

        // The first two entries are absolute. The third has no leading slash, so File resolves it
        // against the process's working directory.
        String[] filelist = new String[] {
                "/ueventd.ttVM_x86.rc",
                "/init.ttVM_x86.rc",
                "fstab.ttVM_x86"
        };

        for (String s : filelist) {
            if (FileExist(s))
                emulator.increaseRate(s + " is Exist");
        }

        return emulator;
    }

    protected Emulator checkDefaultAndroidEmulator() throws Exception {
        // Weight 5, fed only by Build fields.
        Emulator emulator = new Emulator(5, Default);

        if (Build.PRODUCT.contains("sdk")) {
            emulator.increaseRate("Build.PRODUCT = " + Build.PRODUCT);
        }

        // Both fields must start with the prefix. One match adds two hits, so this test alone
        // gives a rate of 10.
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            emulator.increaseRate("Build.BRAND = " + Build.BRAND);
            emulator.increaseRate("Build.DEVICE = " + Build.DEVICE);
        }

        // An exact match against four model names, or any model containing Emulator, adds a single
        // hit.
        if (Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk") || Build.MODEL.equals("Android SDK built for x86_64") || Build.MODEL.equals("Android SDK built for x86") || Build.MODEL.contains("Emulator"))
            emulator.increaseRate("Build.MODEL = " + Build.MODEL);

        return emulator;
    }

    protected Emulator checkUnknownEmulator() throws Exception {
        // Weight 1. Seven Build tests plus the Bluetooth test give at most eight hits, a rate of
        // 8, which stays below the 10 that two hits give any named profile.
        Emulator emulator = new Emulator(1, Unknown);

        if (Build.PRODUCT.contains("ttVM_Hdragon") || Build.PRODUCT.contains("Droid4X"))
            emulator.increaseRate("Build.PRODUCT = " + Build.PRODUCT);

        if (Build.MANUFACTURER.contains("unknown") || Build.MANUFACTURER.contains("TiantianVM"))
            emulator.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER);

        if (Build.BRAND.equals("generic") || Build.BRAND.equals("generic_x86"))
            emulator.increaseRate("Build.BRAND = " + Build.BRAND);

        if (Build.DEVICE.equals("Droid4X") || Build.DEVICE.equals("ttVM_Hdragon"))
            emulator.increaseRate("Build.DEVICE = " + Build.DEVICE);

        if (Build.MODEL.equals("Droid4X") || Build.MODEL.equals("TiantianVM"))
            emulator.increaseRate("Build.MODEL = " + Build.MODEL);

        if (Build.HARDWARE.equals("goldfish") || Build.HARDWARE.contains("ttVM_x86"))
            emulator.increaseRate("Build.HARDWARE = " + Build.HARDWARE);

        if (Build.FINGERPRINT.contains("ttVM_Hdragon") || Build.FINGERPRINT.contains("generic") || Build.FINGERPRINT.contains("test-keys"))
            emulator.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT);

        try {
            // getDefaultAdapter returns null on devices without Bluetooth. The resulting exception
            // is swallowed, so such devices add no hit here.
            if (BluetoothAdapter.getDefaultAdapter().getAddress() == null) {
                emulator.increaseRate("BluetoothAdapter.getDefaultAdapter().getAddress() is null");
            }
        } catch (Exception e) {
        }

        try {
            if(System.getProperty("os.version").contains("")) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return emulator;
    }


    /**
     * Reads a property through reflection on android.os.SystemProperties.get(String). The static
     * method is invoked with the class object as its receiver, and any lookup or invoke failure
     * propagates to the caller.
     */
    private String getSystemProperty(String name) throws Exception {
        Class systemPropertyClazz = Class.forName("android.os.SystemProperties");
        return (String) systemPropertyClazz.getMethod("get", new Class[]{String.class }).invoke(systemPropertyClazz, new Object[]{name});
    }

    /**
     * Returns true only when the path exists; any error while checking, including a security
     * exception, counts as absent.
     */
    private boolean FileExist(String filepath) throws Exception {
        try {
            File file = new File(filepath);
            if(file.exists())
                return true;
        }
        catch(Throwable e) { }
        return false;
    }

    /**
     * Builds a multi-line report by string concatenation, with sections in fixed order: build
     * fields, input devices, sensors, Wi-Fi, root listing, context paths, public storage,
     * features, OpenGL ES version, environment variables and system properties.
     */
    public String getDeviceListing() {
        String ret = "";
        ret += "\n BuildInfo\n";
        ret += "\n  Build.PRODUCT: " + Build.PRODUCT;
        ret += "\n  Build.MANUFACTURER: " + Build.MANUFACTURER;
        ret += "\n  Build.BRAND: " + Build.BRAND;
        ret += "\n  Build.DEVICE: " + Build.DEVICE;
        ret += "\n  Build.MODEL: " + Build.MODEL;
        ret += "\n  Build.HARDWARE: " + Build.HARDWARE;
        ret += "\n  Build.FINGERPRINT: " + Build.FINGERPRINT;

        // InputDevice
        ret += "\n InputDevice Lists\n" ;

        int[] deviceIds = InputDevice.getDeviceIds();
        for (int id : deviceIds) {
            InputDevice iDevice = InputDevice.getDevice(id);

            if (iDevice != null) {
                ret += "\n  InputDevice name [" + iDevice.getName() + "]\n";
            }
        }

        // SensorDevice
        ret += "\n SensorDevice Lists\n" ;

        SensorManager sensorManager = (SensorManager)_activity.getSystemService(Context.SENSOR_SERVICE);

        for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            ret += "\n  SensorDevice name [" + sensor.getName() + "]";
        }

        // Wifi Information
        ret += "\n Network WIFI Info\n";

        // Wi-Fi fields are read only when ACCESS_WIFI_STATE is granted and Wi-Fi is enabled. If
        // the permission is granted but Wi-Fi is off, the section shows only the permission line.
        int permissionCheck = _activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            ret += "\n  ACCESS_WIFI_STATE : PERMISSION_GRANTED";

            // The application context is used, so the manager is not tied to the Activity.
            WifiManager wifiManager = (WifiManager) _activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                ret += "\n  SSID : " + wifiInfo.getSSID();
                ret += "\n  BSSID : " + wifiInfo.getBSSID();
                ret += "\n  Mac : " + wifiInfo.getMacAddress();
            }
        }
        else {
            ret += "\n  ACCESS_WIFI_STATE : PERMISSION_DENIED";
        }

        // ROOT
        ret += "\n RootFile Lists\n";

        try {
            // Lists the system directory, then the real root when the two differ. A null list()
            // result or any other failure silently drops the rest of this section.
            File rootPath = Environment.getRootDirectory();
            for (String name : rootPath.list()) {
                ret += "  " + rootPath.getPath() + "/" + name + "\n";
            }

            if (!rootPath.getPath().equals("/")) {
                File realRootPath = new File("/");

                for (String name : realRootPath.list()) {
                    // The root path is "/", so names are appended without another separator.
                    ret += "  " + realRootPath.getPath() + name + "\n";
                }
            }

        } catch (Throwable e) { }

        // Context
        ret += "\n Context Path Lists\n";

        ret += "\n  Context.getFilesDir() : " + _activity.getFilesDir();

        // getDataDir exists from API 24. This guard requires a level above N (24), so the line
        // appears only from API 25 on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            ret += "\n  Context.getDataDir() : " + _activity.getDataDir();
        }

        ret += "\n  Context.getCacheDir() : " + _activity.getCacheDir();

        // getExternalMediaDirs needs API 21 (LOLLIPOP).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (File path : _activity.getExternalMediaDirs()) {
                ret += "\n  Context.getExternalMediaDirs() : " + path;
            }

        }
        ret += "\n  Context.getExternalCacheDir()  : " + _activity.getExternalCacheDir();

        ret += "\n  Context.getExternalFilesDir(null) : " + _activity.getExternalFilesDir(null);

        ret += "\n  Context.getExternalFilesDir(DIRECTORY_PICTURES) : " + _activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        ret += "\n  Context.getExternalFilesDir(DIRECTORY_DCIM) : " + _activity.getExternalFilesDir(Environment.DIRECTORY_DCIM);

        // ENV
        ret += "\n Environment Path Lists\n";

        // The public Pictures and DCIM listings are added only when read permission is granted.
        boolean hasReadPermission = _activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (hasReadPermission)
            ret += "\n  READ_EXTERNAL_STORAGE : PERMISSION_GRANTED";
        else
            ret += "\n  READ_EXTERNAL_STORAGE : PERMISSION_DEINED";

        if (hasReadPermission) {
            ret += "\n Environment.getDownloadCacheDirectory() : " + Environment.getDownloadCacheDirectory();

            ret += "\n Environment.getExternalStorageState() : " + Environment.getExternalStorageState();

            File picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            ret += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : " + picturesPath.toString();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ret += "\n Environment.getExternalStorageState(DIRECTORY_PICTURES) : " + Environment.getExternalStorageState(picturesPath);
            }

            if (picturesPath.exists()) {
                // listFiles returns null when the directory can't be read, so a null result adds
                // no entries.
                File listFiles[] = picturesPath.listFiles();

                if (listFiles != null) {
                    for (File file: listFiles) {
                        ret += "\n  " + file.getName();
                    }
                }
            }

            File dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            ret += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) : " + dcimPath.toString();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ret += "\n Environment.getExternalStorageState(DIRECTORY_DCIM) : " + Environment.getExternalStorageState(dcimPath);
            }

            if (dcimPath.exists()) {
                File listFiles[] = dcimPath.listFiles();

                if (listFiles != null) {
                    for (File file: listFiles) {
                        ret += "\n  " + file.getName();
                        // DCIM is listed two levels deep. Each subdirectory's entries follow its
                        // name at the same indent.
                        if (file.isDirectory()) {
                            File subListFiles[] = file.listFiles();
                            if (subListFiles != null) {
                                for (File subFile : subListFiles) {
                                    ret += "\n  " + subFile.getName();
                                }
                            }
                        }
                    }
                }
            }
        }

        ret += "\n PackageManager.getSystemAvailableFeatures()";
        PackageManager pm = _activity.getPackageManager();
        // A feature with a name that the manager confirms is tagged by FLAG_REQUIRED. An entry
        // without a name describes the OpenGL ES version and prints both its raw and formatted
        // forms.
        FeatureInfo fiList[] = pm.getSystemAvailableFeatures();
        for( FeatureInfo fi : fiList ) {
            if (fi.name != null && pm.hasSystemFeature(fi.name)) {
                if ((fi.flags & FeatureInfo.FLAG_REQUIRED) != 0) {
                    ret += "\n  Requested " + fi.name;
                } else {
                    ret += "\n  Not Requested " + fi.name;
                }
            }
            else {
                ret += "\n  OpenGL ES : " + fi.reqGlEsVersion + "/" + fi.getGlEsVersion();
            }
        }

        ActivityManager am = (ActivityManager) _activity.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion packs the major version into the high 16 bits and the minor into the low
        // 16; for example, 0x00030002 gives major 3 and minor 2, printed as 3.2.
        int majorOpenGLVersion = (info.reqGlEsVersion&0xffff0000)>>16;
        int minorOpenGLVersion = (info.reqGlEsVersion&0x0000ffff);
        ret += "\n  OpenGL ES Version: " + majorOpenGLVersion + "." + minorOpenGLVersion;

        ret += "\n System.getenv()";
        // Environment variables and then Java system properties are appended last, one key = value
        // pair per line.
        for(Map.Entry<String, String> entry : System.getenv().entrySet()) {
            ret += "\n  " + entry.getKey() + " = " + entry.getValue();
        }

        ret += "\n System.getProperties()";
        Properties prop = System.getProperties();
        for(String key : prop.stringPropertyNames()) {
            ret += "\n  " + key + " = " + prop.getProperty(key);
        }

        return ret;
    }

    /**
     * Splits the report on newlines and logs each line at INFO, so the blank lines around section
     * headers are logged too. _logger must be non-null.
     */
    protected void logcat() {
        for (String line : getDeviceListing().split("\n")) {
            _logger.log(Level.INFO, line);
        }
    }
}
