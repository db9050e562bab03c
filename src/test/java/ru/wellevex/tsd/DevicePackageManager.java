/*
 * Shadows the package manager so getPackageArchiveInfo returns the PackageInfo a test last set,
 * whatever the path and flags.
 */
package ru.wellevex.tsd;

import android.content.pm.PackageInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The device's part in an update: Robolectric can't parse an APK, and AppUpdater reads a file whose
 * name is random, so every archive reads as what the test says it holds.
 */
@Implements(className = "android.app.ApplicationPackageManager")
public class DevicePackageManager extends ShadowApplicationPackageManager {
    /**
     * Static so tests can set it without a handle on the shadow; null until set.
     */
    static PackageInfo archive;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        return archive;
    }
}
