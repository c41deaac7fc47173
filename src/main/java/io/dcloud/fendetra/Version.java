/*
 * Holds the SDK version string as a public constant.
 */
package io.dcloud.fendetra;

public class Version {
    public static final String SDK_VERSION = "5.1.8";
}
