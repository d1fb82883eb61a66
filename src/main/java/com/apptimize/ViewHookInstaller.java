/*
 * Attaches one ViewGroupHook handler to selected ViewGroup methods when the hook agent reports
 * ready. The constructor stores the config and its task queue, then installs the hooks. Which
 * methods get hooked depends on the platform version, and the agent is shut down afterward whether
 * registration succeeds or fails.
 */
package com.apptimize;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class ViewHookInstaller {

    static final String TAG = ViewHookInstaller.class.getSimpleName();

    /**
     * Entries are used by index: 0, 1, 3 and 4 name ViewGroup methods that take a View, and 2 is
     * the error log message.
     */
    private static final String[] hookMethodNames = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    Config config;
    TaskQueue cache;

    public ViewHookInstaller(Config config) {
        this.config = config;
        this.cache = config.getTaskQueue();
        installHooks();
    }

    // Strings are kept XOR-encoded and decoded once when the class is loaded.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles with the character's position modulo five, so index 5 reuses the key
            // for index 0.
            switch (index % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private void installHooks() {
        if (HookBootstrap.isAgentReady()) {
            try {
                ViewGroupHook handler = new ViewGroupHook(this, null);
                Class c = ViewGroup.class;
                // Below API 23, two more methods are hooked first; unless Config.shortCircuit is
                // set, the other two are then skipped.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    HookBootstrap.registerDefault(c.getDeclaredMethod(hookMethodNames[3], View.class), handler);
                    HookBootstrap.registerDefault(c.getDeclaredMethod(hookMethodNames[1], View.class), handler);
                    if (!Config.shortCircuit) {
                        return;
                    }
                }
                HookBootstrap.registerDefault(c.getDeclaredMethod(hookMethodNames[0], View.class), handler);
                HookBootstrap.registerDefault(c.getDeclaredMethod(hookMethodNames[4], View.class), handler);

            } catch (NoSuchMethodException e) {
                Logger.error(TAG, hookMethodNames[2], e);
            } finally {
                // This also runs after the early return above, so the agent is shut down on every
                // path once the hooks are tried.
                HookBootstrap.shutdownAgent();
            }
        }
    }
}
