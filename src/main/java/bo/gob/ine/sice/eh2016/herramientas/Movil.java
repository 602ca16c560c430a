/*
 * Static helpers over device services reached through the application context: hardware and
 * storage facts, a device serial, stream copying and single-file zipping, GPS listening and
 * last-position lookup, date formatting and a network check. The only shared state is escucha,
 * which keeps one location listener registered so that initGPS registers updates at most once.
 * volcar is the common copy loop used by zippea and by the transfer code in the activities.
 */
package bo.gob.ine.sice.eh2016.herramientas;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import bo.gob.ine.sice.eh2016.MyApplication;

/**
 * Datos y servicios del dispositivo.
 */
public class Movil {

    /**
     * Non-null once initGPS has registered updates, so it also guards against a second
     * registration; set back to null if registration throws, so a later call can retry.
     */
    private static LocationListener escucha;

    private static Context contexto() {
        return MyApplication.getContext();
    }

    private static LocationManager ubicacion() {
        return (LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean esEmuladorNox() {
        // Joins several build fields and looks for "nox" in lower case, so a match in any one of
        // them counts; Locale.ENGLISH keeps lowercasing the same on every device language.
        return (Build.HARDWARE + ";" + Build.PRODUCT + ";" + Build.BOARD + ";" + Build.MODEL + ";" + Build.FINGERPRINT).toLowerCase(Locale.ENGLISH).contains("nox");
    }

    // Serie del dispositivo: direccion Bluetooth o ANDROID_ID si no hay una valida
    public static String getMacBluetooth() {
        String mac = null;
        try {
            // The catch covers any exception thrown while reading the adapter address; mac then
            // stays null.
            BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
            if (adaptador != null) {
                mac = adaptador.getAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing address or this fixed placeholder is treated as no valid address, and
        // ANDROID_ID is used instead, which has a different format from a MAC.
        if (mac == null || mac.equals("02:00:00:00:00:00")) {
            mac = Settings.Secure.getString(contexto().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return mac;
    }

    public static int getApiVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getHardware() {
        return Build.HARDWARE;
    }

    public static String getRamMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) contexto().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // totalMem is in bytes and integer division by 1048576 truncates to whole MB; 2147483648
        // bytes gives "2048 MB".
        return (info.totalMem / 1048576) + " MB";
    }

    public static String getTotalInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // The product is in bytes and uses long arithmetic, so sizes over 2 GB do not overflow.
        return (stat.getBlockCountLong() * stat.getBlockSizeLong() / 1048576) + " MB";
    }

    public static String getFreeInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return (stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1048576) + " MB";
    }

    public static String getImei() {
        try {
            // Any exception here, such as a missing phone permission, gives "".
            return ((TelephonyManager) contexto().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            return "";
        }
    }

    // Copia in en out, cierra in y devuelve out
    public static OutputStream volcar(InputStream in, OutputStream out) throws IOException {
        // The caller still owns out and must flush or close it.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        in.close();
        return out;
    }

    // Comprime el archivo origen en dirDestino/nombreZip; devuelve nombreZip o null si falla
    public static String zippea(String dirDestino, String origen, String nombreZip, String clave) {
        try {
            new File(dirDestino).mkdirs();
            File archivo = new File(origen);
            // An existing zip with the same name is overwritten; the single entry holds only the
            // file name, without directories.
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dirDestino, nombreZip)));
            zip.putNextEntry(new ZipEntry(archivo.getName()));
            // volcar closes the source file but not the zip, so the entry and stream are closed
            // here.
            volcar(new FileInputStream(archivo), zip);
            zip.closeEntry();
            zip.close();
            return nombreZip;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isActiveGps() {
        LocationManager lm = ubicacion();
        // True when either provider is on, so network-only location counts as active.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    // Mantiene el GPS actualizando la ultima ubicacion, si hay permiso
    public static void initGPS() {
        // Does nothing when already registered or when fine location is not granted.
        if (escucha != null || ContextCompat.checkSelfPermission(contexto(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The callback is empty: the updates only keep the providers refreshing what
        // getLastKnownLocation returns.
        escucha = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
            }
        };
        try {
            // Every 10 s with no minimum distance; the main looper delivers callbacks on the main
            // thread whatever thread calls this.
            ubicacion().requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, escucha, Looper.getMainLooper());
        } catch (Exception e) {
            escucha = null;
        }
    }

    // "lat;lon" de la ultima ubicacion conocida, "0;0" si no hay
    public static String getGPS() {
        try {
            LocationManager lm = ubicacion();
            // GPS first, falling back to the network provider when GPS has no fix.
            Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (l == null) {
                l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (l != null) {
                // Default double formatting, for example "-16.5;-68.15".
                return l.getLatitude() + ";" + l.getLongitude();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also returned on any exception, such as missing location permission.
        return "0;0";
    }

    // Fecha de un tiempo en segundos (o milisegundos); "" para null
    public static String dateExtractor(Long fecha) {
        if (fecha == null) {
            return "";
        }
        // Values below 100000000000 are taken as seconds and multiplied by 1000, larger ones as
        // milliseconds; 1500000000 becomes 1500000000000 ms, formatted in the device time zone.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(new Date(fecha < 100000000000L ? fecha * 1000 : fecha));
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo red = ((ConnectivityManager) contexto().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no active network, which gives false.
        return red != null && red.isConnected();
    }
}
