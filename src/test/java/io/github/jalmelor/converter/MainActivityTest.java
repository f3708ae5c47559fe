/*
 * Tests MainActivity under Robolectric by driving its screen through visible texts and clicks,
 * answering the document picker and settings screen with made-up results, and feeding installer
 * status intents back through onNewIntent. The iso helper writes small ISO 9660 images into the
 * cache directory, so each case controls which directory entries and sectors a disc holds. A
 * shadow of PackageInstaller.Session collects every byte written into a session in one static
 * buffer, from which a test can unzip the committed APK. Conversion runs off the UI thread, so
 * finish polls the main looper until an "installed" intent is started or the start screen returns.
 */
package io.github.jalmelor.converter;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/** Runs MainActivity as Android starts it, with the stand-ins from stubs/ as its kit and interpreter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.KeptSession.class)
public class MainActivityTest {
    /** Keeps what is written into an installer session, which Robolectric's own shadow drops. */
    @Implements(PackageInstaller.Session.class)
    public static class KeptSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so one buffer collects the writes of every session in the JVM; launch resets it
         * before each test.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();

        /**
         * Name, offset and length are ignored, so each write, from any session, appends to the
         * same buffer.
         */
        @Implementation protected OutputStream openWrite(String name, long offset, long length) { return written; }
    }

    /**
     * Screen texts the assertions match exactly; CHIP and IW head the screens once a game is
     * found.
     */
    private static final String START = "DBZ Converter", PICK = "Choose your game (.iso)",
            IW = "Dragon Ball Z: Infinite World", CHIP = "→ Install on this device";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before each test, so every test starts on a fresh start screen with an empty session
     * buffer.
     */
    @Before public void launch() {
        // Android's installer points nativeLibraryDir at the APK's libraries; here it holds libpy.so's stand-in.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        KeptSession.written.reset();
        // The directory has to be set before setup, because setup runs the activity's create and
        // resume steps.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * The activity's layout root: the first child of the content frame, whose direct children are
     * the screen's rows.
     */
    private ViewGroup page() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The screen's texts and buttons, top to bottom. */
    private List<TextView> labels() {
        // Only direct children are scanned; buttons count because Button extends TextView, while
        // images and progress bars are skipped.
        List<TextView> labels = new ArrayList<>();
        for (int i = 0; i < page().getChildCount(); i++)
            if (page().getChildAt(i) instanceof TextView) labels.add((TextView) page().getChildAt(i));
        return labels;
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (TextView label : labels()) texts.add(label.getText().toString());
        return texts;
    }

    /**
     * Finds by exact text; the error lists the whole screen so a failing test shows what was there
     * instead.
     */
    private TextView view(String words) {
        for (TextView label : labels()) if (words.equals(label.getText().toString())) return label;
        throw new AssertionError(words + " is not on " + texts());
    }

    /**
     * performClick returns true only when a click listener ran, so clicking a plain label fails
     * the test.
     */
    private void click(String words) { assertTrue(view(words).performClick()); }

    /** Answers the open document picker with image, or cancels it when image is null. */
    private void answer(File image) {
        // Takes the most recent startActivityForResult, so a click that started the picker must
        // come first.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, image == null ? RESULT_CANCELED : RESULT_OK,
                image == null ? null : new Intent().setData(Uri.fromFile(image)));
    }

    private void choose(File image) { click(PICK); answer(image); }

    /** Hands the installer's result to the running activity, with the status that Robolectric's installer leaves out. */
    private void deliver(Intent installed, int status) {
        // The copy keeps the original intent's action and component; the activity sees it as a new
        // intent delivered to it.
        controller.newIntent(new Intent(installed).putExtra(PackageInstaller.EXTRA_STATUS, status));
    }

    /** Picks image on the start screen and starts converting it, with the permission to install granted. */
    private void converting(File image) throws Exception {
        choose(image);
        // Granted after choosing, so the test exercises only the convert path, not the permission
        // screen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        click("Convert and install");
    }

    /** Runs the UI thread until the worker committed a session, giving the installer's result, or failed. */
    private Intent finish() throws InterruptedException {
        // Gives the worker at most 60 seconds, idling the main looper every 20 ms so the UI posts
        // it queued are applied.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every activity started since the last pass; intents other than "installed"
            // are thrown away.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if ("installed".equals(i.getAction())) {
                    shadowOf(Looper.getMainLooper()).idle(); // what the worker posted before it committed
                    return i;
                }
            // A failed conversion shows the start screen again, which is why null stands for
            // failure here.
            if (texts().contains(START)) return null;
        }
        throw new AssertionError("the worker did not finish");
    }

    /**
     * An ISO 9660 image whose root directory (sectors 18 and 19) lists SYSTEM.CNF, then name in the
     * first sector or, when late, in the second; name's 4096 bytes start at sector 20, of which the
     * file holds kept. Sector 17 holds bytes that nothing needs to read.
     */
    private File iso(String name, boolean late, int kept) throws IOException {
        // Twenty-two 2048-byte sectors; the multi-byte fields written below are little-endian, as
        // ISO 9660 stores them in the first half of each pair.
        ByteBuffer b = ByteBuffer.allocate(22 * 2048).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 1 of sector 16 is where the primary volume descriptor's standard identifier goes.
        b.put(16 * 2048 + 1, "CD001".getBytes());
        // The root directory record sits at offset 156 of the volume descriptor; its one-byte name
        // "\0" gives a 35-byte record whose extent 18 and size 4096 cover sectors 18 and 19.
        record(b, 16 * 2048 + 156, "\0", 18, 4096);
        // "SYSTEM.CNF;1" has 12 characters, so its record is 46 bytes long and after becomes 18 *
        // 2048 + 46 = 36910.
        int after = record(b, 18 * 2048, "SYSTEM.CNF;1", 21, 10);
        // With late the entry starts sector 19, so a reader that stops after sector 18 will not
        // find it; a null name leaves the directory with SYSTEM.CNF only.
        if (name != null) record(b, late ? 19 * 2048 : after, name + ";1", 20, 4096);
        // Nonzero filler in sector 17, so a copy that reads that sector can be told apart from one
        // that leaves it zero.
        for (int i = 17 * 2048; i < 18 * 2048; i++) b.put(i, (byte) 7);
        // Non-repeating content for the game file, so a shifted or truncated copy of it fails the
        // comparison.
        for (int i = 20 * 2048; i < 22 * 2048; i++) b.put(i, (byte) (i / 3));
        // A null name gives the file "null.iso", through string concatenation.
        File image = new File(activity.getCacheDir(), name + ".iso");
        // kept 0 ends the file where the game file should begin, so its directory entry promises
        // 4096 bytes that are not there.
        try (OutputStream o = new FileOutputStream(image)) { o.write(b.array(), 0, 20 * 2048 + kept); }
        return image;
    }

    /**
     * Writes a directory record: length at 0, extent at 2, data size at 10, name length at 32 and
     * name at 33; returns the offset just past it.
     */
    private static int record(ByteBuffer b, int at, String name, int extent, int size) {
        b.put(at, (byte) (34 + name.length())).putInt(at + 2, extent).putInt(at + 10, size)
                .put(at + 32, (byte) name.length()).put(at + 33, name.getBytes());
        return at + 34 + name.length();
    }

    private int picture() {
        // Child 1 of the page is the game's picture; this reads the resource id the shown drawable
        // was made from.
        return shadowOf(((ImageView) page().getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    private int drawable(String name) {
        // getIdentifier returns 0 for an unknown name, which would not match a drawable created
        // from a real resource.
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    @Test public void startScreenOpensThePicker() {
        assertEquals(List.of(START, "Makes the game from your own .iso and installs it.\n"
                + "Infinite World (USA version) or Budokai 4.", PICK), texts());
        click(PICK);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.getType());
    }

    /**
     * Infinite World is found from an entry in the first directory sector, Budokai 4 only from one
     * in the second.
     */
    @Test public void identifiesEachGameFromTheSectorsItReads() throws Exception {
        File image = iso("SLUS_218.42", false, 4096);
        choose(image);
        List<String> found = List.of(CHIP, IW, "Found on your .iso", "Convert and install", "Other game");
        assertEquals(found, texts());
        assertEquals(drawable("game_infinite_world"), picture());
        byte[] read = Files.readAllBytes(image.toPath());
        // The stored disc.iso is expected to equal the picked image except that the unread sector
        // 17 is left zero.
        Arrays.fill(read, 17 * 2048, 18 * 2048, (byte) 0);
        assertArrayEquals(read, Files.readAllBytes(new File(activity.getFilesDir(), "disc.iso").toPath()));

        // Cancelling the picker keeps the game already found on screen.
        click("Other game");
        answer(null);
        assertEquals(found, texts());
        click("Other game");
        answer(iso("SLES_444.44", true, 4096));
        assertEquals(List.of(CHIP, "Dragon Ball Z: Budokai 4", "Found on your .iso", "Convert and install", "Other game"), texts());
        assertEquals(drawable("game_budokai4"), picture());
    }

    /**
     * Covers an image without a recognised game file, an all-zero file without the CD001
     * identifier, and a file that does not exist.
     */
    @Test public void turnsAwayWhatItCannotUse() throws Exception {
        String neither = "This is neither Infinite World (USA version) nor Budokai 4.\nChoose another .iso";
        choose(iso(null, false, 4096));
        assertEquals(List.of(START, neither, PICK), texts());
        assertEquals(0xFFFF8A80, view(neither).getCurrentTextColor());

        File flat = new File(activity.getCacheDir(), "flat.iso");
        Files.write(flat.toPath(), new byte[20 * 2048]);
        choose(flat);
        assertEquals(List.of(START, neither, PICK), texts());

        // The file is never created, so opening it fails and the message begins with the read
        // error.
        choose(new File(activity.getCacheDir(), "missing.iso"));
        assertTrue(texts().get(1), texts().get(1).startsWith("This file cannot be read: "));
    }

    /**
     * Permission is refused first, so Convert leads to the settings screen instead of the worker.
     */
    @Test public void asksForThePermissionToInstallFirst() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        choose(iso("SLUS_218.42", false, 4096));
        click("Convert and install");
        List<String> ask = List.of("One permission first", "Android must let this app install the game.\n"
                + "Turn on \"Allow from this source\", then come back.", "Open the setting");
        assertEquals(ask, texts());
        click("Open the setting");
        Intent setting = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
        assertEquals("package:io.github.jalmelor.converter", setting.getDataString());
        // A cancelled result with the permission still off leaves the same request on screen.
        shadowOf(activity).receiveResult(setting, RESULT_CANCELED, null);
        assertEquals(ask, texts());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        click("Open the setting");
        // With the permission now granted, a result from settings resumes the conversion of the
        // game already chosen.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, RESULT_OK, null);
        assertEquals(IW, texts().get(1));
        assertNotNull(finish());
    }

    @Test public void convertsInstallsAndPlays() throws Exception {
        File image = iso("SLUS_218.42", false, 4096);
        converting(image);
        assertEquals(List.of(CHIP, IW, "Getting ready", "This takes some minutes. Keep this app open."), texts());
        ProgressBar bar = (ProgressBar) page().getChildAt(3);
        List<String> seen = new ArrayList<>();
        // The watcher records the bar's value at each change of the status text, so seen pins both
        // the order of the stages and the progress shown with each.
        view("Getting ready").addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { seen.add(bar.getProgress() + " " + s); }
        });
        Intent installed = finish();
        assertEquals(List.of("100 Reading the disc", "500 Packing", "1000 Installing"), seen);
        // The session buffer is expected to hold a ZIP whose first entry is the game file, with
        // the image's sectors 20 and 21 as its bytes.
        try (ZipInputStream apk = new ZipInputStream(new ByteArrayInputStream(KeptSession.written.toByteArray()))) {
            assertEquals("SLUS_218.42", apk.getNextEntry().getName());
            assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(image.toPath()), 20 * 2048, 22 * 2048), apk.readAllBytes());
        }

        // The installer's result intent is addressed back to MainActivity, which is why deliver
        // can pass it in as a new intent.
        assertEquals(MainActivity.class.getName(), installed.getComponent().getClassName());
        deliver(installed, PackageInstaller.STATUS_SUCCESS);
        assertEquals(List.of("Ready to play!", IW + " is installed.\nOpen it and choose the same .iso",
                "Play", "Convert another"), texts());
        // After success the built game.apk is gone; answersEachInstallResult shows it is kept
        // after a failure.
        assertFalse(new File(activity.getFilesDir(), "game.apk").exists());
        ComponentName game = new ComponentName("io.github.jalmelor.infiniteworld", "io.github.jalmelor.infiniteworld.Main");
        // Registers a launcher activity for the game package, so Play has something to resolve and
        // start.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
        click("Play");
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    /**
     * With kept 0 the worker fails because the game file is cut short, and its error is shown
     * under the start title.
     */
    @Test public void converterFailureReturnsToStart() throws Exception {
        File cut = iso("SLUS_218.42", false, 0);
        converting(cut);
        assertNull(finish());
        assertEquals(List.of(START, "It did not work: SLUS_218.42 is cut short on this disc", PICK), texts());

        // Replaces the unpacked converter script with one that reports progress and then sleeps
        // for 30 seconds.
        Files.write(new File(activity.getFilesDir(), "kit/converter/app.py").toPath(),
                "import time\nprint('0.5 Packing', flush=True)\ntime.sleep(30)\n".getBytes());
        converting(cut);
        assertNull(finish());
        // After the failure, every child process of the test JVM must be gone within five seconds,
        // so a sleeping converter left running fails the test.
        for (long end = System.currentTimeMillis() + 5_000; ProcessHandle.current().children().count() > 0; Thread.sleep(20))
            assertTrue("the converter still runs", System.currentTimeMillis() < end);
    }

    /**
     * The kit is unpacked on the first conversion; while the ready file keeps the same contents,
     * later runs reuse the files in place.
     */
    @Test public void unpacksTheKitOncePerBuild() throws Exception {
        File image = iso("SLES_444.44", true, 4096), kit = new File(activity.getFilesDir(), "kit");
        converting(image);
        deliver(finish(), PackageInstaller.STATUS_SUCCESS);
        click("Convert another");
        File app = new File(kit, "converter/app.py"), ready = new File(kit, "ready");
        byte[] bundled = Files.readAllBytes(app.toPath()), build = Files.readAllBytes(ready.toPath());
        // The edited script exits with status 1; the expected message shows this script, and not a
        // freshly unpacked one, was run.
        Files.write(app.toPath(), "print('problem this kit stayed')\nraise SystemExit(1)\n".getBytes());
        converting(image);
        assertNull(finish());
        assertEquals("It did not work: this kit stayed", texts().get(1));
        // No open descriptor of this process may still point at the ready file after the run.
        for (File fd : new File("/proc/self/fd").listFiles()) assertNotEquals(ready.getCanonicalPath(), fd.getCanonicalPath());

        // Changed contents in ready make the next run unpack again, restoring the script and
        // rewriting ready with the bundled bytes.
        Files.write(ready.toPath(), "older build".getBytes());
        converting(image);
        assertNotNull(finish());
        assertArrayEquals(bundled, Files.readAllBytes(app.toPath()));
        assertArrayEquals(build, Files.readAllBytes(ready.toPath()));
    }

    /**
     * Walks pending user action, plain failure, aborted and conflict results through one activity.
     */
    @Test public void answersEachInstallResult() throws Exception {
        converting(iso("SLUS_218.42", false, 4096));
        Intent installed = finish();
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.Confirm");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(installer, new IntentFilter("confirm"));
        Intent pending = new Intent(installed).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION);
        // A confirmation intent aimed back at MainActivity is not started.
        controller.newIntent(new Intent(pending).putExtra(Intent.EXTRA_INTENT, new Intent(activity, MainActivity.class)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A confirmation intent that resolves to another activity is started as given.
        controller.newIntent(new Intent(pending).putExtra(Intent.EXTRA_INTENT, new Intent("confirm")));
        assertEquals("confirm", shadowOf(activity).getNextStartedActivity().getAction());

        controller.newIntent(new Intent(installed).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no room"));
        assertEquals(List.of("The game was not installed", "no room", "Try again", "Start over"), texts());
        // Cleared so the retry's bytes can be compared alone with the game.apk kept from the first
        // build.
        KeptSession.written.reset();
        click("Try again");
        assertNotNull(finish());
        assertArrayEquals(Files.readAllBytes(new File(activity.getFilesDir(), "game.apk").toPath()), KeptSession.written.toByteArray());

        // An aborted install carries no status message, so the message row is empty.
        deliver(installed, PackageInstaller.STATUS_FAILURE_ABORTED);
        assertEquals(List.of("The game was not installed", "", "Try again", "Start over"), texts());
        // A conflict sends the user back to the start screen with a request to remove the
        // installed game.
        deliver(installed, PackageInstaller.STATUS_FAILURE_CONFLICT);
        assertEquals(List.of(START, "An older " + IW + " is in the way.\nRemove it (its saves go with it) and convert again.", PICK), texts());
    }

    /**
     * Back is ignored while the conversion and install run, and finishes the activity once success
     * has been delivered.
     */
    @Test public void backWaitsForAFinalResult() throws Exception {
        converting(iso("SLUS_218.42", false, 4096));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        deliver(finish(), PackageInstaller.STATUS_SUCCESS);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
