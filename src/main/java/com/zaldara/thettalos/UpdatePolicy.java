/*
 * Holds the manifest values as final fields set once in the constructor; newerThan compares
 * versionCode strictly, so 7 against 7 is not newer and only 8 or above would be.
 */
package com.zaldara.thettalos;

/**
 * The update manifest's values that AppUpdater downloads and verifies against.
 */
final class UpdatePolicy {

    final int versionCode;
    final String versionName;
    final String url;
    final String sha256;
    final long size;
    final int minSdk;

    UpdatePolicy(int versionCode, String versionName, String packageName, String url, String sha256, long size, int minSdk) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
        this.minSdk = minSdk;
    }

    boolean newerThan(int code) { return versionCode > code; }
}
