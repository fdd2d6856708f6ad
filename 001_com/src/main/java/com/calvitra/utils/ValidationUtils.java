/*
 * Input checks shared by the services.
 */
package com.calvitra.utils;

import java.util.regex.Pattern;

public class ValidationUtils {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    private ValidationUtils() {
    }

    /**
     * True for a plain address such as name@example.com; false for null or anything else.
     */
    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
