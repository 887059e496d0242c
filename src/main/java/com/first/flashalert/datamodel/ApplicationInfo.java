package com.first.flashalert.datamodel;

/**
 * An app that the user selected for flash alerts, known by its package name.
 */
public class ApplicationInfo {
    private String packageName;

    public ApplicationInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
