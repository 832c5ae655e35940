package com.motorola.loop;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActivityThread;
import android.app.AppComponentFactory;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.xmlpull.v1.XmlPullParser;

import java.util.Arrays;
import java.util.List;

/**
 * The phone that Robolectric presents to the program, set up as Android has it before the
 * application is created: Bluetooth and Bluetooth LE are declared, and the manifest's install-time
 * (normal protection level, as the platform's manifest defines it) permissions are granted.
 * Robolectric creates the application through AppComponentFactory once the package is installed;
 * robolectric.properties names this shadow for every test and the start.
 */
@Implements(AppComponentFactory.class)
public class PhoneHost {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @RealObject
    private AppComponentFactory mFactory;

    @Implementation
    protected Application instantiateApplication(ClassLoader cl, String className) throws Exception {
        PackageManager pm = RuntimeEnvironment.systemContext.getPackageManager();
        ShadowPackageManager phone = Shadow.extract(pm);
        phone.setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        phone.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        List<String> requested = Arrays.asList(pm.getPackageInfo(ActivityThread.currentPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowContextWrapper app = Shadow.extract(new ContextWrapper(RuntimeEnvironment.systemContext));
        XmlResourceParser platform = Resources.getSystem().getAssets()
                .openXmlResourceParser("AndroidManifest.xml");
        for (int e = platform.getEventType(); e != XmlPullParser.END_DOCUMENT; e = platform.next()) {
            if (e == XmlPullParser.START_TAG && "permission".equals(platform.getName())
                    && requested.contains(platform.getAttributeValue(ANDROID, "name"))
                    && (platform.getAttributeIntValue(ANDROID, "protectionLevel", 0)
                            & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_NORMAL) {
                app.grantPermissions(platform.getAttributeValue(ANDROID, "name"));
            }
        }
        return reflector(Factory.class, mFactory).instantiateApplication(cl, className);
    }

    @ForType(AppComponentFactory.class)
    interface Factory {
        @Direct
        Application instantiateApplication(ClassLoader cl, String className);
    }
}
