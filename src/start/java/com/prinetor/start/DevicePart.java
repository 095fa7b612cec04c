package com.prinetor.start;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric, which has neither Google Play services nor the Play Store:
 * both packages are installed, signed with the release certificate play-services-basement itself
 * checks for, and the runtime permissions the scanner asks for are granted.
 */
public final class DevicePart {
    private DevicePart() {
    }

    public static void prepare(Application app) throws Exception {
        Signature certificate = new Signature(releaseCertificate());
        // Both packages carry the same certificate.
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // This is the library's own required version, so the availability check finds the
            // packages up to date.
            info.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[]{certificate};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            // Set so that neither package looks disabled.
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Granted before any screen starts, so no permission prompt interrupts the run.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Element 0 of the library's table of accepted certificates.
     */
    private static byte[] releaseCertificate() throws Exception {
        // The field is static, so get(null) reads it.
        Field table = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        table.setAccessible(true);
        Object certificate = ((Object[]) table.get(null))[0];
        Method bytes = Class.forName("com.google.android.gms.common.internal.zzi").getDeclaredMethod("zzb");
        bytes.setAccessible(true);
        // zzb gives the bytes wrapped in an IObjectWrapper.
        return (byte[]) ObjectWrapper.unwrap((IObjectWrapper) bytes.invoke(certificate));
    }
}
