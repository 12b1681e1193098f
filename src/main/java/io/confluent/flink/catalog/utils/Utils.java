package io.confluent.flink.catalog.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;

/** Small helpers for the catalog. */
public final class Utils {

    private Utils() {}

    /** The address of the URL's host, or a short text saying why there is none. */
    public static String resolveHostAddress(String url) {
        try {
            return InetAddress.getByName(new URL(url).getHost()).getHostAddress();
        } catch (IOException e) {
            return "unresolved (" + e + ")";
        }
    }
}
