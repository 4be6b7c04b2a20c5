/*
 * Shared URL constants: the portal base URL, ending in a slash, and three more hosts that
 * HomeFragment loads inside its web view.
 */
package com.sd.instalxpert;

public class Constants {
    // Base URL
    public static final String BASE_URL = "https://portal.example/";
    // URL Permitidas en el webview
    public static final String ALLOWED_URL_1 = "mkt.portal.example";
    public static final String ALLOWED_URL_2 = "installer.partner.example";
    public static final String ALLOWED_URL_3 = "courses.partner.example";

}
