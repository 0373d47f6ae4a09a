/*
 * Drives the plug-in from a script inside a single Robolectric test. The HTTPS proxy properties
 * are set before any call, so HttpsURLConnection requests in this JVM go to the agent's CONNECT
 * tunnel. After each dispatch the main looper is drained between short sleeps. This lets callbacks
 * posted by the call, including those from background threads, run and log before the result line
 * is printed.
 */
package org.cocos2dx.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import agent.example.AgentServer;

import com.pelsania.Xiaomi;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example host: does what the game's host does, under Robolectric. It builds the activity,
 * starts the agent stand-in, then runs the calls file (-Dcalls=FILE), one call a line:
 * "name [argument]", a public static method of Xiaomi or a host event (onStop, onDestroy, onKeyDown).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        OpenSDK.s_activity = Robolectric.buildActivity(Activity.class).setup().get();
        AgentServer agent = AgentServer.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(agent.getPort()));

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            // Limit 2 keeps spaces inside the argument: "initPlugin {"a": 1}" gives the name
            // initPlugin and the argument {"a": 1}.
            String[] call = line.split(" ", 2);
            System.out.println(">>> " + line);
            Object result = call(call[0], call.length > 1 ? call[1] : null);
            // Fifty rounds of idle plus 20 ms come to about a second per call.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("<<< " + call[0] + " returned " + result);
        }
    }

    static Object call(String name, String argument) throws Exception {
        if (name.equals("onStop") || name.equals("onDestroy") || name.equals("onKeyDown")) {
            Object result = null;
            // Every registered callback gets the event; for onKeyDown the result is the last
            // callback's answer to a back-key ACTION_UP, and null if none is registered.
            for (OpenSDK.iActivityCallback callback : OpenSDK.s_activityCallbacks) {
                if (name.equals("onStop"))
                    callback.onStop();
                else if (name.equals("onDestroy"))
                    callback.onDestroy();
                else
                    result = callback.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            return result;
        }
        if (argument == null)
            return Xiaomi.class.getMethod(name).invoke(null);
        // An argument that parses as an int, such as "1" in "showAds 1", is looked up only with an
        // int parameter; anything else goes to the String overload.
        try {
            int number = Integer.parseInt(argument);
            return Xiaomi.class.getMethod(name, int.class).invoke(null, number);
        } catch (NumberFormatException e) {
            return Xiaomi.class.getMethod(name, String.class).invoke(null, argument);
        }
    }
}
