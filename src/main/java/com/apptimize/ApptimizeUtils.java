/*
 * Collects static helpers that an Android SDK uses to inspect its host app and device: version and
 * first-launch state kept in preferences, whether the build is debuggable, CPU ABI, process names,
 * clipboard text and the current foreground activity. Every log message, preference key, JSON key
 * and reflection name comes from the lookupStrings table, which the static initializer fills
 * before any method can run. Results that cannot change within a process (version state,
 * debuggability, CPU ABI) are computed on first use and cached in static fields. Work meant for
 * the UI thread goes through a handler on the main looper, or through a shared executor when there
 * is no main looper.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ApptimizeUtils {
    // Decoded string table used throughout this class
    final static String[] lookupStrings;

    /**
     * Holds the three table entries that must all appear among the tokens of a signing
     * certificate's subject name for computeDebuggable to return true.
     */
    private static final Set<String> requiredCertificateTokens;

    /**
     * Bound to the main looper for runOnMainThread; it is null when Looper.getMainLooper() returns
     * null, and runOnMainThread then uses the executor instead.
     */
    private static final Handler mainHandler;

    public static final String logTag = ApptimizeUtils.class.getSimpleName();

    /**
     * These caches stay null until first use; null means "not yet computed", so a cached false is
     * never recomputed.
     */
    private static Boolean firstLaunch = null;
    private static Boolean versionChanged = null;
    private static Boolean debuggable = null;
    private static String cpuAbi = null;

    /**
     * The configSource argument is not read; the context is narrowed to the application context
     * before any preference access.
     */
    public static String loadStoredString(Context context, ConfigSource configSource) {
        context = context.getApplicationContext();
        final AtomicReference<String> stringToLoad = new AtomicReference<String>( null );
        // A value found directly in preferences is returned without running any preference action.
        stringToLoad.set( PreferenceProvider.getInstance().getString( context, lookupStrings[39], null ) );

        if( stringToLoad.get() == null ) {
            // The same reference is handed to the action so it can fill it; the method returns
            // whatever the reference holds once execute returns, which may still be null.
            PreferenceProvider.getInstance().execute( context, new ReadStringAction( stringToLoad ) );
        }

        return stringToLoad.get();
    }

    private static void updateVersionState( Context context, ConfigSource configSource )
    {
        // Both flags are set to false before the package lookup, so a failed lookup leaves them
        // false rather than null and callers do not retry it.
        firstLaunch = false;
        versionChanged = false;
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
        } catch( PackageManager.NameNotFoundException exc ) {
            Logger.critical( logTag, lookupStrings[50], exc );
            return;
        }
        // The version name and code are joined with a space, so a change to either one counts as a
        // version change; for example name 2.1 with code 40 gives "2.1 40".
        final String currentVersion = packageInfo.versionName + " " + packageInfo.versionCode;

        String storedVersion = PreferenceProvider.getInstance().getString( context, lookupStrings[49], null );

        // First launch means no stored version was found at all; a stored version that differs
        // only sets versionChanged.
        firstLaunch = ( storedVersion == null );

        if( storedVersion == null || !currentVersion.equals( storedVersion )) {
            // First launch of this version
            versionChanged = true;
            PreferenceProvider.getInstance().putString( context, lookupStrings[48], currentVersion );
        }
    }

    public static String getStoredInstallId(Context context) {
        return PreferenceProvider.getInstance().getString( context, lookupStrings[47], null );
    }

    public static void storeValue( Context context, String value ) {
        PreferenceProvider.getInstance().execute( context, new SetStringAction(value) );
    }

    /**
     * The first call to this method or hasVersionChanged computes both flags together, so
     * whichever is called first also fixes the answer the other returns.
     */
    public static boolean isFirstLaunch(Context context, ConfigSource configSource) {

        if (firstLaunch == null)
        {
            updateVersionState(context, configSource);
        }
        return firstLaunch;
    }

    public static boolean hasVersionChanged(Context context, ConfigSource configSource) {
        if (versionChanged == null)
        {
            updateVersionState(context, configSource);
        }
        return versionChanged;
    }

    static {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""
        };
        // The table is sized to the fifty-four entries in the encoded array, and the indexes used
        // elsewhere in the class range from 0 to 53.
        lookupStrings = new String[ 54 ];
        // Each entry is decoded with a repeating five-value XOR key
        for( int index = 0; index < encoded.length; index++ ) {
            char[] charArray = encoded[ index ].toCharArray();
            for( int i = 0; i < charArray.length; i++ ) {
                int key;
                // The key depends only on the character's position modulo five; for example, the
                // character at index 7 uses 7 % 5 = 2 and is XORed with 78.
                switch( i % 5 ) {
                    case 0:
                        key = 16;
                        break;
                    case 1:
                        key = 125;
                        break;
                    case 2:
                        key = 78;
                        break;
                    case 3:
                        key = 3;
                        break;
                    default:
                        key = 81;
                        break;
                }
                charArray[ i ] = (char) ( charArray[ i ] ^ key );
            }
            // Interning gives equal decoded strings a single shared instance.
            lookupStrings[ index ] = new String( charArray ).intern();
        }
        requiredCertificateTokens = new HashSet<String>( Arrays.asList(
                new String[] {
                        lookupStrings[51],
                        lookupStrings[52],
                        lookupStrings[53]
                }
        ) );
        // This assignment must come after the decoding loop so that the three table entries read
        // above are already filled.
        mainHandler = ( Looper.getMainLooper() == null ) ? null : new Handler( Looper.getMainLooper() );
        debuggable = null;
        cpuAbi = null;
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Returns false both when no activity can be found and when the found activity lacks window
     * focus.
     */
    public static boolean hasFocusedWindow(Context context) {
        Activity currentActivity = findCurrentActivity(context);
        return currentActivity != null && currentActivity.hasWindowFocus();
    }

    /**
     * Only one level of ContextWrapper is unwrapped; a context wrapped twice falls through to the
     * reflective lookup.
     */
    public static Activity findCurrentActivity(Context context) {
        if( context instanceof Activity ) {
            return (Activity) context;
        }
        if( context instanceof ContextWrapper ) {
            context = ( (ContextWrapper) context ).getBaseContext();
            if( context instanceof Activity ) {
                return (Activity) context;
            }
        }
        // The reflective search runs only when the agent reports ready; returning here skips the
        // finally block, so the agent is not shut down on this path.
        if( !HookBootstrap.isAgentReady() ) {
            return null;
        }
        Object activityThread;
        try {
            Class activityThreadClass = Class.forName( lookupStrings[8] );
            // The static accessor is invoked with a null receiver to obtain the process-wide
            // instance whose activity map is read next.
            activityThread = activityThreadClass.getMethod( lookupStrings[0] ).invoke( null );
            final Field mActivitiesField = activityThreadClass.getDeclaredField( lookupStrings[5] );
            mActivitiesField.setAccessible( true );
            final Map activities = (Map) mActivitiesField.get( activityThread );
            if( activities == null ) {
                return null;
            }
            // Return the first activity record that is not paused
            for( Object activityRecord : activities.values() ) {
                final Class activityRecordClass = activityRecord.getClass();
                final Field pausedField = activityRecordClass.getDeclaredField( lookupStrings[12] );
                pausedField.setAccessible( true );
                if( !pausedField.getBoolean( activityRecord ) ) {
                    final Field activityField = activityRecordClass.getDeclaredField( lookupStrings[7] );
                    activityField.setAccessible( true );
                    return (Activity) activityField.get( activityRecord );
                }
            }
            return null;
        } catch( ClassNotFoundException e ) {
            Logger.warn( logTag, lookupStrings[1], e );
        } catch( IllegalAccessException e ) {
            Logger.warn( logTag, lookupStrings[11], e );
        } catch( InvocationTargetException e ) {
            Logger.warn( logTag, lookupStrings[9], e );
        } catch( NoSuchFieldException e ) {
            Logger.warn( logTag, lookupStrings[2], e );
        } catch( NoSuchMethodException e ) {
            Logger.warn( logTag, lookupStrings[6], e );
        } catch( ClassCastException e ) {
            Logger.warn( logTag, lookupStrings[10], e );
        } catch( NullPointerException e ) {
            Logger.warn( logTag, lookupStrings[4], e );
        } catch( Exception e ) {
            Logger.warn( logTag, lookupStrings[3], e );
        } finally {
            // Shutdown runs after every path that enters the try block, including a successful
            // return and every caught exception.
            HookBootstrap.shutdownAgent();
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls compute and store the cached value only once.
     */
    public static synchronized boolean isDebuggable( Context context, ConfigSource configSource ) {
        if( debuggable == null ) {
            debuggable = computeDebuggable( context, configSource );
        }
        return debuggable;
    }

    private static boolean computeDebuggable( Context context, ConfigSource configSource ) {
        // Flag value 2 is ApplicationInfo.FLAG_DEBUGGABLE, so a debuggable manifest returns true
        // without inspecting any certificate.
        if( ( context.getApplicationInfo().flags & 2 ) != 0 ) {
            return true;
        }
        final PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES );
        } catch( PackageManager.NameNotFoundException e ) {
            Logger.severe( logTag, lookupStrings[43], e );
            return false;
        }
        CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance( lookupStrings[44] );
        } catch( CertificateException e ) {
            Logger.severe( logTag, lookupStrings[45], e );
            return false;
        }
        // A signing certificate whose subject contains all required tokens counts as debuggable
        for( Signature signature : packageInfo.signatures ) {
            Set<String> certTokens;
            try {
                X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(
                        new ByteArrayInputStream( signature.toByteArray() ) );
                // The subject name is split into a token set, and the check below passes only when
                // every required token is in that set.
                certTokens = new HashSet<String>( Arrays.asList( cert.getSubjectX500Principal().getName().split( "" ) ) );
                if( certTokens.containsAll( requiredCertificateTokens ) ) {
                    return true;
                }
                // When a certificate does not match, it is reported only if the package's own
                // flags mark it debuggable and a config source was supplied.
                if( ( packageInfo.applicationInfo.flags & 2 ) != 0 && configSource != null ) {
                    configSource.getErrorReporter().report( ConfigError.UNRECOGNIZED_CERTIFICATE, new CertificatePayload( cert ) );
                }
            } catch( final CertificateException certificateException ) {
                // A certificate that cannot be parsed is logged and skipped, and the loop moves on
                // to the next signature.
                Logger.debug( logTag, lookupStrings[42], certificateException );
            }
        }
        return false;
    }

    /**
     * The option's name wins when set; otherwise savedUUID must be non-null with at least six
     * characters, for example model MODEL_X and id a1b2c3d4 give "MODEL_X a1b2c3".
     */
    public static String getDeviceName( ApptimizeOptions apptimizeOptions, String savedUUID ) {
        if( apptimizeOptions.getDeviceName() != null ) {
            return apptimizeOptions.getDeviceName();
        }
        return Build.MODEL + " " + savedUUID.substring( 0, 6 );
    }

    /**
     * The versionChanged argument is written as given rather than read from the cached static flag
     * of the same name.
     */
    public static JSONObject buildDeviceInfo( Context context, boolean versionChanged ) throws JSONException {
        JSONObject data = new JSONObject();
        data.put( lookupStrings[22], lookupStrings[19] );
        data.put( lookupStrings[21], lookupStrings[23] );
        data.put( lookupStrings[20], Build.VERSION.RELEASE );
        data.put( lookupStrings[17], versionChanged );
        data.put( lookupStrings[18], getVersionName( context ) );
        return data;
    }

    public static String getCpuAbi() {
        if( cpuAbi != null ) {
            return cpuAbi;
        }

        // SUPPORTED_ABIS exists only from API 21, and its first entry is the device's most
        // preferred ABI; older releases expose a single CPU_ABI field.
        if( Build.VERSION.SDK_INT < 21 ) {
            cpuAbi = Build.CPU_ABI;
        } else {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }
        return cpuAbi;
    }

    /**
     * The checks run in order: the ABI must start with one prefix, must not equal one excluded
     * value, and must not also be classed as x86.
     */
    public static boolean isArm() {
        final String cpuAbi = getCpuAbi();
        if( !cpuAbi.startsWith( lookupStrings[32] ) ) {
            return false;
        }
        if( cpuAbi.equals( lookupStrings[31] ) ) {
            return false;
        }
        if( isX86() ) {
            return false;
        }
        return true;
    }

    public static boolean isX86() {
        final String cpuAbi = getCpuAbi();
        return cpuAbi.equals( lookupStrings[41] ) || cpuAbi.startsWith( lookupStrings[40] );
    }

    public static boolean is64BitCpu() {
        return getCpuAbi().contains( lookupStrings[27] );
    }

    public static boolean isMipsCpu() {
        return getCpuAbi().equals( lookupStrings[46] );
    }

    /**
     * On the main thread the clipboard is read directly; a SecurityException or
     * NullPointerException yields null instead of propagating.
     */
    private static ClipData readClipboard( final Context context ) {
        if( isMainThread() ) {
            try {
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService( lookupStrings[35] );
                if( clipboardManager == null ) {
                    Logger.warn( logTag, lookupStrings[38] );
                    return null;
                }
                return clipboardManager.getPrimaryClip();
            } catch( SecurityException e ) {
                Logger.warn( logTag, lookupStrings[36] );
                return null;
            } catch( NullPointerException npe ) {
                return null;
            }
        } else {
            // Off the main thread, read the clipboard on a helper thread and wait for it
            final AtomicReference<ClipData> clip = new AtomicReference<ClipData>( null );
            Thread clipReadThread = new ClipboardReaderThread( context, clip );
            clipReadThread.start();
            try {
                // The calling thread blocks until the helper thread ends, so the reference is read
                // only after the helper has finished with it.
                clipReadThread.join();
            } catch( InterruptedException ie ) {
                Logger.error( logTag, lookupStrings[37] );
                // The interrupt flag is restored so that callers further up the stack can still
                // see the interruption.
                Thread.currentThread().interrupt();
                return null;
            }
            return clip.get();
        }
    }

    public static String getClipboardText( Context context ) {
        final ClipData clip = readClipboard( context );
        if( clip == null || clip.getItemCount() == 0 ) {
            Logger.verbose( logTag, lookupStrings[24] );
            return null;
        }

        // Only the first clip item is used; getText returns null for items that carry no text, and
        // null is then returned.
        final CharSequence clipboardText = clip.getItemAt( 0 ).getText();
        if( clipboardText == null ) {
            return null;
        }
        return clipboardText.toString();
    }

    /**
     * Compares the package's default process name with the name of the process running this code;
     * an unknown current name comes back as an empty string, which never matches.
     */
    public static boolean isMainProcess( Context context ) {
        try {
            return context
                    .getPackageManager()
                    .getPackageInfo( context.getPackageName(), 0 ).applicationInfo.processName
                    .equals( getCurrentProcessName( context ) );
        } catch( PackageManager.NameNotFoundException e ) {
            Logger.info( logTag, lookupStrings[26] );
        }
        return false;
    }

    /**
     * Returns true when any activity declares a process other than the application's default, and
     * also when the package lookup fails.
     */
    public static boolean hasExternalActivity( Context context ) {
        try {
            PackageInfo packageInfo = context
                    .getPackageManager()
                    .getPackageInfo( context.getPackageName(), PackageManager.GET_ACTIVITIES );
            if( packageInfo.activities == null ) {
                return false;
            }
            for( ActivityInfo activityInfo : packageInfo.activities ) {
                if( !activityInfo.processName.equals( packageInfo.applicationInfo.processName ) ) {
                    return true;
                }
            }
        } catch( PackageManager.NameNotFoundException e ) {
            Logger.info( logTag, lookupStrings[25] );
            return true;
        }
        return false;
    }

    public static String getCurrentProcessName( Context context ) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService( lookupStrings[14] );
        // The running processes are scanned for the entry whose pid equals this process's pid; an
        // empty string is returned both when the list is null and when no entry matches.
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if( procInfos == null ) {
            Logger.warn( logTag, lookupStrings[16] );
            return "";
        } else {
            for( ActivityManager.RunningAppProcessInfo processInfo : procInfos ) {
                if( processInfo.pid == android.os.Process.myPid() ) {
                    return processInfo.processName;
                }
            }
        }
        Logger.warn( logTag, lookupStrings[15] );
        return "";
    }

    /**
     * Looks up the service by exact class name in the package's service list; the process name of
     * the first match is returned, and an empty string comes back both on lookup failure and when
     * nothing matches.
     */
    public static String getServiceProcessName( Context context, String serviceClassName ) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo( context.getPackageName(), PackageManager.GET_SERVICES );
            if( info != null && info.services != null ) {
                for( ServiceInfo service : info.services ) {
                    if( service.name != null && service.name.equals( serviceClassName ) ) {
                        return service.processName;
                    }
                }
            }
        } catch( PackageManager.NameNotFoundException e ) {
            Logger.info( logTag, lookupStrings[29] );
            return "";
        }
        Logger.warn( logTag, lookupStrings[30] + serviceClassName + lookupStrings[28] );
        return "";
    }

    public static String getVersionName( Context context ) {
        try {
            return context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName;
        } catch( PackageManager.NameNotFoundException e ) {
            Logger.critical( logTag, lookupStrings[34], e );
        }
        // Reached only after the package lookup fails, in which case a fixed table entry is
        // returned in place of the version name.
        return lookupStrings[33];
    }

    /**
     * Assumes MANUFACTURER is non-empty, since charAt(0) would throw otherwise; a lowercase first
     * letter is capitalised, for example "acme" becomes "Acme".
     */
    public static String getDeviceManufacturerModel(){
        String manufacturer = Build.MANUFACTURER;

        if( Character.isLowerCase( manufacturer.charAt( 0 ) ) ) {
            manufacturer = Character.toUpperCase( manufacturer.charAt( 0 ) ) + manufacturer.substring( 1 );
        }

        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        return Integer.toString( Build.VERSION.SDK_INT );
    }

    public static boolean isExplicitlyEnabled( Activity activity ) {
        // Only the activity's own class is checked for the annotation, and a null activity counts
        // as not enabled.
        return activity != null && activity.getClass().isAnnotationPresent( ApptimizeExplicitlyEnabled.class );
    }

    public static void runOnMainThread( BaseTask task ) {
        final TaskRunnable runnable = new TaskRunnable( task );
        // Posting never runs the task inline, even when the caller is already on the main thread.
        if( mainHandler != null ) {
            mainHandler.post( runnable );
            return;
        }

        ExecutorHolder.singleExecutor.submit( runnable );
    }

    public static File getExternalDataFile() {
        // StrictMode is relaxed only for the duration of the call, and the previous policy is
        // restored in finally even if building the path throws.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            return new File( Environment.getExternalStorageDirectory(), lookupStrings[13] );
        } finally {
            StrictMode.setThreadPolicy( threadPolicy );
        }
    }

    public static void tagCurrentThread() {
        // Keep the tag outside the range -256..-1
        int tagNumber = (int) Thread.currentThread().getId();
        // With controlFlag at zero, a value inside the range is raised by 100 until it leaves it;
        // for example -250 becomes -150, then -50, then 50, and a value already outside the range
        // is used unchanged.
        do {
            if( tagNumber < -256 || tagNumber > -1 ) {
                break;
            }
            tagNumber += 100;
        } while( Apptimize.controlFlag == 0 );
        TrafficStats.setThreadStatsTag( tagNumber );
    }
}
