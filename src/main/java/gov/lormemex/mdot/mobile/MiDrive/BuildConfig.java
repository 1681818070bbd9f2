package gov.lormemex.mdot.mobile.MiDrive;

/* Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
