/*
 * Decides whether the app may use location tracking by checking a license string from the app
 * manifest's meta-data and caching the result in static fields. validateLicense first picks a
 * license type from which classes can be loaded. It then hashes that type together with the
 * package name and compares the digest with the stored string, retrying once with a trimmed
 * package name. isLicensed runs that check until it succeeds, and start launches TrackingService
 * only when isLicensed allows it. Failures are logged and then posted to the main thread through a
 * shared Handler.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.ErrorNotifier;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class              LocationServiceController {
    private static final String HIER = Application.decrypt("");
    private static final String EDU  = Application.decrypt("");
    private static final String NET  = Application.decrypt("");
    private static final String COM  = Application.decrypt("");
    private static final String ME   = Application.decrypt("");
    private static final String A_HREF     = Application.decrypt("");
    private static final String SCREEN = Application.decrypt("");
    private static final String HERE = Application.decrypt("");
    private static final String IT   = Application.decrypt("");

    private static final String H2D  = Application.decrypt("");
    private static final String B_TN = Application.decrypt("");
    private static final String BLOG = Application.decrypt("");
    private static final String _GH  = Application.decrypt("");
    private static final String _GHD = Application.decrypt("");
    private static final String  I_NL = Application.decrypt("");
    private static final String  PM   = Application.decrypt("");
    private static final String  LISTENER   = Application.decrypt("");
    private static final String  STORE      = Application.decrypt("");
    private static final String  MEN        = Application.decrypt("");

    private static final List<String> knownSuffixes = Arrays.asList(
        Application.decrypt(""),
        Application.decrypt(""),
        Application.decrypt(""),
        Application.decrypt(""),
        Application.decrypt(""),
        Application.decrypt(""),
        Application.decrypt("")
    );
    /**
     * Set by markChecked during validation, and set back to false after a failure unless hasFlag
     * is true. While it is false, every isLicensed call validates again.
     */
    private static boolean checked = false;
    /**
     * Becomes true only when readLicenseMetaData finds a non-null license string. Nothing in this
     * class clears it again.
     */
    private static boolean hasMetaKey = false;
    private static boolean licensed = false;

    private static Handler handler;

    /**
     * The checks run in a fixed order (default, other, support, mock), and the first class group
     * found picks the result, with a final fallback when none is present. This is the same cascade
     * validateLicense uses, so both produce the same type.
     */
    public static String getLicenseType() {
        return Application.decrypt(hasDefaultClasses() ? "" :
                (hasOtherClass() ? "" :
                        (hasSupportClasses() ? "" :
                                (hasMockClasses() ? "" : ""))));
    }

    /**
     * The two meta-data keys are tried in order, and only the first one present is read.
     * Bundle.getString gives null when the value is not a string, so that case returns null and
     * leaves hasMetaKey unchanged.
     */
    private static String readLicenseMetaData(Context context) {
        String packageName = context.getPackageName();
        String license = null;
        try {
            android.content.pm.ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // An app with no meta-data at all ends here without setting hasMetaKey.
            if (bundle == null) { return null; }
            if (bundle.containsKey(Application.decrypt(""))) {
                license = bundle.getString(Application.decrypt(""));
            } else if (bundle.containsKey(Application.decrypt(""))) {
                license = bundle.getString(Application.decrypt(""));
            }
            if (license == null) {
                return null;
            }
            hasMetaKey = true;
            return license;
        } catch (PackageManager.NameNotFoundException e) {
            String message = e.getMessage();
            reportError(context, Application.decrypt(""), message);
            return null;
        }
    }

    /**
     * A delimiter goes only between words: ["a","b"] with "." gives "a.b", and an empty list gives
     * "".
     */
    private static String join(List<String> words, String delimiter) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String word : words) {
            if (first) {
                first = false;
            } else {
                sb.append(delimiter);
            }
            sb.append(word);
        }
        return sb.toString();
    }

    /**
     * The error text is built from a header that holds the code and package name, one row for the
     * message, and an optional row when hasFlag holds. It is written to logcat synchronously.
     */
    private static void      reportError(Context context, String code, String message) {
        StringBuffer sb = new StringBuffer();
        String packageName = context.getPackageName();

        sb.append(TSLog.header(code + Application.decrypt("") + packageName));
        sb.append(TSLog.boxRow(message));
        if (hasFlag(context)) {
            sb.append(TSLog.boxRow(Application.decrypt("")));
        }
        sb.append(Application.decrypt(""));

        String htmlErrorMessage = sb.toString();
        Log.e(Application.decrypt(""), htmlErrorMessage);

        // Hand the error over to the main thread.
        getHandler().post(new ErrorNotifier(context, code, message));
    }

    private static boolean   isClassPresent(String clz) {
        try {
            Class.forName(clz);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    /**
     * Both sides are hex text, and the comparison ignores case, so digests in upper or lower case
     * both match.
     */
    private static boolean   verifyHash(String packageName, String licenseType, String storedHash) {
        String input = licenseType + Application.decrypt("") + packageName + Application.decrypt("") + Application.decrypt("");
        byte[] hash = computeHash(input);
        if (hash != null) {
            // new BigInteger(1, hash) reads the digest as a non-negative number, and the width
            // hash.length * 2 keeps leading zeros. A 32-byte digest, for example, is printed at
            // width 64.
            String hex = String.format(Application.decrypt("") + (hash.length * 2) + Application.decrypt(""), new BigInteger(1, hash));
            return hex.equalsIgnoreCase(storedHash);
        }
        return false;
    }

    /**
     * The Handler is created lazily on first use and bound to the main looper, whatever thread
     * makes the call.
     */
    public static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
    /**
     * Reads a constant of ApplicationInfo by reflection and tests whether that bit is set in the
     * app's flags. When it is, isLicensed returns true no matter what the license check found.
     */
    private static boolean   hasFlag(Context context) {
        String packageName = context.getPackageName();

        try {
            android.content.pm.ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            try {
                Field field = ApplicationInfo.class.getDeclaredField(Application.decrypt(""));
                field.getInt(field);
                // Because the field is static, the object passed to getInt is ignored.
                return (ai.flags & field.getInt(field)) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;

            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Loads a class by name, calls its static getInstance(String), and then calls digest(byte[])
     * on the result with the input encoded in a named charset. Every exception is logged, and null
     * comes back, which verifyHash treats as a mismatch.
     */
    private static byte[]    computeHash(String input) {
        try {
            Class clz           = Class.forName(Application.decrypt(""));
            Method getInstance  = clz.getMethod(Application.decrypt(""), String.class);
            Method digest       = clz.getMethod(Application.decrypt(""), byte[].class);
            Object cryptoInstance = getInstance.invoke(clz, Application.decrypt(""));
            return (byte[]) digest.invoke(cryptoInstance, input.getBytes(Application.decrypt("")));
        } catch (ClassNotFoundException e) {
            Log.e(Application.decrypt(""), Application.decrypt("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decrypt(""), Application.decrypt("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decrypt(""), Application.decrypt("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decrypt(""), Application.decrypt("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decrypt(""), Application.decrypt("") + e.getMessage());
        }
        return null;
    }

    private static boolean hasOtherClass() {
        return isClassPresent(Application.decrypt("")) || isClassPresent(Application.decrypt(""));
    }

    /**
     * Are we licensed?
     *
     * @param context      Context
     * @return Boolean indicating whether we're licensed
     */
    public static boolean            isLicensed(Context context) {
        // Only an unchecked state triggers validation. After a success the cached result is reused
        // with no further meta-data reads or hashing.
        if (!checked) {
            licensed = validateLicense(context);
        }
        // The flag check runs on every call and can grant the license on its own. Otherwise all
        // three cached values must be true.
        return (hasFlag(context) || (checked && licensed && hasMetaKey));
    }

    /**
     * Starts tracking, when licensed.
     *
     * @param context      Context
     */
    public static void               start(Context context) {
        // When the license check fails, this returns silently and nothing is started.
        if (!isLicensed(context)) {
            return;
        }
        TrackingService.start(context, new TSLocationCallback() {
            // The callback only writes each location or error code to the log.
            @Override public void onLocation(TSLocation location) { TSLog.logger.info(location.toString()); }
            @Override public void onError(Integer error) { TSLog.logger.error(TSLog.error(error.toString())); }
        });
    }

    /**
     * @param context      Context
     * @return Boolean indicating whether tracking is enabled
     */
    public static boolean            isRunning(Context context) {
        return TSConfig.getInstance(context).getEnabled();
    }

    /**
     * Check & cache the license verification result
     *
     * @param context      Context
     */
    public static void               checkLicense(Context context) {
        // The boolean result is dropped, so calling this only warms the cache in the static
        // fields.
        isLicensed(context);
    }

    private static boolean hasDefaultClasses() {
        return isClassPresent(Application.decrypt("")) || isClassPresent(Application.decrypt(""));
    }
    private static boolean hasMockClasses() { return isClassPresent(Application.decrypt("")); }

    private static boolean           validateLicense(Context context) {
        String licenseType = Application.decrypt(hasDefaultClasses() ? "" :
                (hasOtherClass() ? "" :
                        (hasSupportClasses() ? "" :
                                (hasMockClasses() ? "" : "")))
        );

        String licenseString = readLicenseMetaData(context);
        String packageName = context.getPackageName();
        boolean hasFlag = hasFlag(context);
        // checked is set before the outcome is known. On success it stays true, which is what
        // makes isLicensed reuse the result.
        markChecked();

        // With no license string there is nothing to hash, so this reports an error and fails at
        // once.
        if (licenseString == null) {
            reportError(context, Application.decrypt(""), Application.decrypt(""));
            // Clearing checked makes the next isLicensed call validate again. When the flag is
            // set, the failed result stays cached, because isLicensed grants access through
            // hasFlag anyway.
            if (!hasFlag) {
                checked = false;
            }
            return false;
        }

        try {
            if (verifyHash(packageName, licenseType, licenseString)) {
                return true;
            }

            // split takes a regular expression. A name with no delimiter yields a single word, so
            // lastWord is then the whole name.
            String[] words = packageName.split(Application.decrypt(""));
            String lastWord = words[(words.length - 1)];

            // As an example, for words [a, b, c] with c in knownSuffixes, the retry hashes a and b
            // joined by the delimiter. The second hash therefore only helps variants whose last
            // segment is a listed suffix.
            if (knownSuffixes.contains(lastWord)) {
                String trimmedPackageName = join(Arrays.asList(Arrays.copyOf(words, words.length - 1)), Application.decrypt(""));
                if (verifyHash(trimmedPackageName, licenseType, licenseString)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(Application.decrypt(""), TSLog.error(Application.decrypt("") + e.getMessage()));
        }

        // The rejected license string is added to the reported message.
        String message = Application.decrypt("") + licenseString;
        reportError(context, Application.decrypt(""), message);
        if (!hasFlag) {
            checked = false;
        }
        return false;
    }

    private static boolean hasSupportClasses() {
        return (isClassPresent(Application.decrypt("")) || isClassPresent(Application.decrypt("")));
    }

    private static void              markChecked() {
        checked = true;
    }
}
