/*
 * Runs the app under Robolectric and dumps its view tree to standard error rather than asserting
 * anything. The sample files are copied first, then the launcher activity found through the
 * package manager is built and taken through setup. Services it queued are created and started by
 * hand, the main looper runs for two seconds of virtual time, and the tree is printed. With the
 * word property set, the word is typed into the first EditText found, a search is triggered and
 * the tree is printed again.
 */
package com.drareza.ebdic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android would, under Robolectric: lays the sample dictionary from stubs/ into
 * the dictionary folder, resolves the launcher activity from the manifest, starts it and prints
 * what its screen shows. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    // The app's EBLog silences System.out, so the screen is printed on System.err.
    private static final PrintStream out = System.err;

    @Test
    public void start() throws Exception {
        File dicDir = new File(Environment.getExternalStorageDirectory(), "ebdic");
        dicDir.mkdirs();
        // listFiles returns null when the stub folder is absent, and the app then starts with an
        // empty folder. Existing files are overwritten so runs can repeat.
        File[] sample = new File("stubs/sample/ebdic").listFiles();
        if (sample != null) {
            for (File f : sample) {
                Files.copy(f.toPath(), new File(dicDir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            out.println("No launcher activity in the manifest.");
            return;
        }
        // Only the first match is used if the manifest lists more than one launcher.
        String name = found.get(0).activityInfo.name;
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            out.println("The manifest's launcher " + name + " is not in the build yet: the app has no start.");
            return;
        }
        // Naming the class makes the intent explicit, as the launcher's would be.
        main.setClassName(RuntimeEnvironment.getApplication(), name);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        out.println("Started " + name + " on " + dicDir);
        // As Android would, start each service the app asked for, then let the main thread run.
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            out.println("Service started: " + service.getComponent().getClassName());
            // Each service is created and given one start command, with flags 0 and start id 1.
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                    .create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        print(activity.getWindow().getDecorView(), "");
        // mvn -q test -Dtest=AppStart -Dword=band types a word into the search bar, as a user would.
        String word = System.getProperty("word");
        EditText edit = find(activity.getWindow().getDecorView(), EditText.class);
        if (word != null && edit != null) {
            out.println("Typing \"" + word + "\" and searching:");
            edit.setText(word);
            // Acts as the keyboard's search key on the field.
            edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            print(activity.getWindow().getDecorView(), "");
        }
    }

    /**
     * Searches depth-first, in child order, and returns the first view of the class, the root
     * included, or null if there is none.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(View v, String indent) {
        // Views that are not VISIBLE are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String line = v.getClass().getSimpleName();
        if (v instanceof TextView) line += " \"" + ((TextView) v).getText() + "\"";
        if (v instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) v);
            // Shows data from loadDataWithBaseURL first, then from loadData, then the last loaded
            // URL, which prints as null if nothing was loaded.
            line += " " + (web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
                    : web.getLastLoadData() != null ? web.getLastLoadData().data : web.getLastLoadedUrl());
        }
        // For lists and grids, rows counts the adapter's items, not the drawn children.
        if (v instanceof AdapterView) line += " rows=" + ((AdapterView<?>) v).getCount();
        out.println(indent + line);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
