/*
 * Lets the user pick a disc image and identifies which of two supported games it holds by the
 * executable name in its ISO 9660 root directory. Only the sectors it read are copied into a
 * private disc.iso. Once the user confirms and the app may install packages, convert runs on a
 * worker thread: it unpacks a bundled kit once per app build and runs a bundled Python interpreter
 * whose output lines drive the progress bar. The resulting game.apk is streamed into a
 * PackageInstaller session, and the result comes back to this activity through onNewIntent. Every
 * screen is rebuilt by show, the fields busy, game, pack and icon carry state between steps, and
 * worker threads reach the UI only through on.
 */
package io.github.jalmelor.converter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.system.Os;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The whole converter UI, in words: choose the .iso, confirm the detected game, and let the bundled
 * Python converter rebuild it into an APK that Android can install.
 */
public class MainActivity extends Activity {
    /**
     * Request codes that let onActivityResult tell the document picker's result apart from a
     * return from the install-permission setting.
     */
    private static final int PICK = 1, ALLOW = 2;
    /**
     * Packed ARGB colours with full alpha, used for the page background, cards and secondary
     * buttons, dim text and the accent.
     */
    private static final int BACK = 0xFF0E1430, CARD = 0xFF1B2350, DIM = 0xFF9AA3CF, ORANGE = 0xFFF39A1D;
    /**
     * Action set on the PendingIntent that install hands to the installer session; onNewIntent
     * ignores any intent without it.
     */
    private static final String INSTALLED = "installed";

    private LinearLayout page;
    private TextView title, text;
    private ProgressBar bar;
    /**
     * busy is true from progress until start or a final install result, and it blocks Back and new
     * picks; first marks that the next button created is the screen's primary one.
     */
    private boolean busy, first;
    /**
     * game is the display name of the detected title and pack the package name used to launch it
     * from the Play button.
     */
    private String game, pack;
    /**
     * Drawable id for the detected game, or 0 when getIdentifier finds none, in which case show
     * draws no picture.
     */
    private int icon;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setBackgroundColor(BACK);
        page.setPadding(48, 48, 48, 48);
        setContentView(page);
        start(null);
    }

    /**
     * Converts density-independent pixels to pixels, e.g. 96 at a density of 2.0 gives 192.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private static GradientDrawable round(int color, float radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    /**
     * Clears the page and adds the optional picture, then the title, then the text, so callers
     * append buttons below. Resetting first makes the next button the highlighted, focused one.
     * bar is cleared so a late progress update from the worker thread does nothing once another
     * screen is shown.
     */
    private void show(String t, String words) {
        page.removeAllViews();
        first = true;
        if (icon != 0 && game != null) {
            ImageView mark = new ImageView(this);
            mark.setImageResource(icon);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(96), dp(96));
            ip.bottomMargin = dp(14);
            page.addView(mark, ip);
        }
        title = label(26, 0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        text = label(16, DIM);
        title.setText(t);
        text.setText(words);
        text.setPadding(0, dp(8), 0, dp(24));
        bar = null;
    }

    /**
     * label appends the chip at the end of page, then it is moved to index 0 so it sits above the
     * picture and title; the LayoutParams cast holds because label already added it with
     * LinearLayout params.
     */
    private void chip() {
        TextView c = label(14, ORANGE);
        c.setTypeface(Typeface.DEFAULT_BOLD);
        c.setText("→ Install on this device");
        c.setBackground(round(CARD, dp(16)));
        c.setPadding(dp(20), dp(6), dp(20), dp(6));
        ((LinearLayout.LayoutParams) c.getLayoutParams()).bottomMargin = dp(18);
        page.removeView(c);
        page.addView(c, 0);
    }

    /**
     * Appends the view to page at once, so the order of calls decides the order on screen.
     */
    private TextView label(int sp, int color) {
        TextView t = new TextView(this);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        page.addView(t, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return t;
    }

    /**
     * Only the first button after show gets the accent colour and initial focus, so on a D-pad
     * device the main action starts selected; unfocused buttons drop to 85% alpha.
     */
    private void button(String words, Runnable action) {
        boolean primary = first;
        first = false;
        TextView b = new TextView(this);
        b.setText(words);
        b.setTextSize(17);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setTextColor(primary ? 0xFF1A1200 : 0xFFFFFFFF);
        b.setBackground(round(primary ? ORANGE : CARD, dp(14)));
        b.setFocusable(true);
        b.setClickable(true);
        b.setOnClickListener(v -> action.run());
        b.setOnFocusChangeListener((v, focused) -> v.setAlpha(focused ? 1f : 0.85f));
        LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(dp(280), dp(52));
        p.topMargin = dp(10);
        page.addView(b, p);
        if (primary) b.requestFocus();
    }

    // The first screen, optionally showing why the previous attempt failed.
    private void start(String complaint) {
        // start is the landing point for fresh starts and for failures from the worker thread, so
        // it always clears busy and the keep-screen-on flag.
        busy = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // With game null, a later return from the permission setting does not resume a conversion.
        game = null;
        show("DBZ Converter", complaint != null ? complaint :
                "Makes the game from your own .iso and installs it.\n"
                        + "Infinite World (USA version) or Budokai 4.");
        // A complaint is shown in a reddish tint instead of the dim colour.
        if (complaint != null) text.setTextColor(0xFFFF8A80);
        button("Choose your game (.iso)", this::choose);
    }

    private void choose() {
        // Any MIME type is accepted, and the file is judged by its content afterwards.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK);
    }

    private void progress() {
        busy = true;
        // Keep the screen on during the multi-minute conversion.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        show(game, "Getting ready");
        chip();
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(ORANGE));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(CARD));
        // text is removed and re-added so the bar sits between the title and the status line, with
        // the warning appended last.
        page.removeView(text);
        page.addView(bar, new LinearLayout.LayoutParams(
                Math.min(dp(420), getResources().getDisplayMetrics().widthPixels * 3 / 4), dp(14)));
        page.addView(text);
        text.setTextColor(0xFFFFFFFF);
        text.setPadding(0, dp(12), 0, 0);
        TextView warning = label(14, DIM);
        warning.setPadding(0, dp(6), 0, 0);
        warning.setText("This takes some minutes. Keep this app open.");
    }

    /**
     * Posts work from a background thread to the UI thread and drops it if the activity is already
     * destroyed.
     */
    private void on(Runnable r) { runOnUiThread(() -> { if (!isDestroyed()) r.run(); }); }

    @Override public void onBackPressed() { if (!busy) super.onBackPressed(); }

    @SuppressWarnings("deprecation")
    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request == ALLOW) {
            // Re-enters allowed, which checks the permission again, but only when a game was
            // detected and nothing is running.
            if (game != null && !busy) allowed();
            return;
        }
        // Ignores picks that were cancelled or empty, or that arrive while a conversion is
        // running.
        if (request != PICK || result != RESULT_OK || data == null || data.getData() == null || busy) return;
        try {
            String id = executable(data.getData());
            if (id == null) {
                start("This is neither Infinite World (USA version) nor Budokai 4.\nChoose another .iso");
                return;
            }
            // executable returns only SLUS_218.42 or SLES_444.44, so any id other than SLES_444.44
            // selects Infinite World.
            boolean is4 = id.equals("SLES_444.44");
            game = is4 ? "Dragon Ball Z: Budokai 4" : "Dragon Ball Z: Infinite World";
            pack = "io.github.jalmelor." + (is4 ? "budokai4" : "infiniteworld");
            icon = getResources().getIdentifier(
                    is4 ? "game_budokai4" : "game_infinite_world", "drawable", getPackageName());
            show(game, "Found on your .iso");
            chip();
            button("Convert and install", this::allowed);
            button("Other game", this::choose);
        } catch (Exception e) {
            // Any read error, such as a file too short for the offsets read, returns to the start
            // screen with the exception's message.
            start("This file cannot be read: " + e.getMessage());
        }
    }

    /**
     * Reads four bytes as an unsigned little-endian 32-bit value; e.g. 0x10 0x00 0x00 0x00 gives
     * 16.
     */
    private static long both(byte[] b, int at) {
        return (b[at] & 0xFFL) | ((b[at + 1] & 0xFFL) << 8) | ((b[at + 2] & 0xFFL) << 16)
                | ((b[at + 3] & 0xFFL) << 24);
    }

    // Reads the executable's name from the disc image's root directory, copying every part it reads
    // into disc.iso at the same offset.
    private String executable(Uri uri) throws Exception {
        // disc.iso is truncated on every pick, so it holds only data from the current image.
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
             RandomAccessFile image = new RandomAccessFile(new File(getFilesDir(), "disc.iso"), "rw")) {
            image.setLength(0);
            FileDescriptor fd = pfd.getFileDescriptor();

            // In ISO 9660 the primary volume descriptor is in sector 16 of 2048-byte sectors, at
            // byte 32768, and its bytes 1 to 3 begin the CD001 signature.
            byte[] vol = part(fd, image, 16 * 2048L, 2048);
            if (vol[1] == 'C' && vol[2] == 'D' && vol[3] == '0') {
                String id = null;
                // The root directory record starts at byte 156 of the descriptor, with its extent
                // sector at +2 and its byte length at +10; the read is capped at 256 KiB.
                byte[] dir = part(fd, image, both(vol, 156 + 2) * 2048L,
                        (int) Math.min(both(vol, 156 + 10), 256 * 1024));
                for (int p = 0; p + 33 < dir.length; ) {
                    int n = dir[p] & 0xFF;
                    // A zero length byte means the rest of the sector is padding, so p jumps to
                    // the next 2048 boundary; e.g. p = 2100 becomes 4096.
                    if (n == 0) { p = (p / 2048 + 1) * 2048; continue; }
                    // The name length is at byte 32 and the name starts at 33; splitting on ";"
                    // drops the version suffix, so SLUS_218.42;1 becomes SLUS_218.42.
                    String name = new String(dir, p + 33, dir[p + 32] & 0xFF, "ISO-8859-1").split(";")[0];
                    if (name.equals("SLUS_218.42") || name.equals("SLES_444.44")) {
                        id = name;
                        // The matching executable's own extent is copied too, capped at 16 MiB, so
                        // it sits at its usual offset in disc.iso.
                        part(fd, image, both(dir, p + 2) * 2048L,
                                (int) Math.min(both(dir, p + 10), 16 * 1024 * 1024));
                        break;
                    }
                    p += n;
                }
                return id;
            }
        }
        // Images without the CD001 signature give null, the same as images without a known
        // executable.
        return null;
    }

    /**
     * pread reads at an absolute offset, independent of the descriptor's position. A short read at
     * end of file leaves the rest of the buffer zero, but the full buffer is still written at the
     * same offset in image.
     */
    private static byte[] part(FileDescriptor fd, RandomAccessFile image, long pos, int size) throws Exception {
        byte[] b = new byte[size];
        for (int done = 0; done < size; ) {
            int n = Os.pread(fd, b, done, size - done, pos + done);
            if (n <= 0) break;
            done += n;
        }
        image.seek(pos);
        image.write(b);
        return b;
    }

    private void allowed() {
        // If the permission is missing, the user is sent to this app's setting; returning from it
        // reaches onActivityResult with ALLOW, which calls this method again.
        if (getPackageManager().canRequestPackageInstalls()) {
            progress();
            // The conversion waits minutes on a child process, so it runs off the UI thread.
            new Thread(this::convert).start();
        } else {
            show("One permission first",
                    "Android must let this app install the game.\n"
                            + "Turn on \"Allow from this source\", then come back.");
            button("Open the setting", () -> startActivityForResult(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())),
                    ALLOW));
        }
    }

    /**
     * One output path shared by convert, the retry in onNewIntent and the deletion after a
     * successful install.
     */
    private File made() { return new File(getFilesDir(), "game.apk"); }

    private void convert() {
        try {
            File kit = new File(getFilesDir(), "kit");
            File mark = new File(kit, "ready");
            // Tie the marker to this exact build; stale files from an older APK are replaced.
            String build = String.valueOf(getPackageManager()
                    .getPackageInfo(getPackageName(), 0).lastUpdateTime);
            // The marker holds lastUpdateTime as text, and the kit is re-extracted when the marker
            // is missing or its length or text differs. The marker is written only after
            // unpack finishes, so an interrupted extraction runs again next time.
            if (!mark.exists() || mark.length() != build.length()
                    || !build.equals(new String(Files.readAllBytes(mark.toPath())))) {
                unpack(kit);
                try (OutputStream o = new FileOutputStream(mark)) { o.write(build.getBytes()); }
            }

            File work = new File(getFilesDir(), "work");
            File out = made();
            String native_ = getApplicationInfo().nativeLibraryDir;
            // The interpreter ships as libpy.so in the native library directory and runs
            // converter/app.py with the disc image, the target android and the output path.
            ProcessBuilder pb = new ProcessBuilder(
                    native_ + "/libpy.so", kit + "/converter/app.py", "convert",
                    getFilesDir() + "/disc.iso", "android", out.getPath());
            Map<String, String> env = pb.environment();
            env.put("LD_LIBRARY_PATH", native_);
            env.put("PYTHONHOME", kit + "/python");
            env.put("IW_KIT", kit.getPath());
            env.put("IW_WORK", work.getPath());
            env.put("IW_ZIG", native_ + "/libzig.so");
            // Worker count is cores minus two, clamped to 2..6; e.g. 8 cores gives 6 and 4 cores
            // gives 2.
            int jobs = Math.max(2, Math.min(6, Runtime.getRuntime().availableProcessors() - 2));
            env.put("IW_JOBS", String.valueOf(jobs));
            env.put("HOME", getFilesDir().getPath());
            env.put("TMPDIR", getCacheDir().getPath());
            // Merging stderr into stdout makes every diagnostic line pass through the loop below.
            Process p = pb.redirectErrorStream(true).start();
            String line, why = "";
            // On an unreadable line the reader is closed and the converter ended, not left running.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                while ((line = r.readLine()) != null) {
                    Log.i("converter", line);
                    // A progress line looks like "0.250 Packing": its first five characters times 1000
                    // give 250 on the bar's 0–1000 scale, and the text after the space becomes the
                    // status. Any other non-blank line is kept as the latest explanation for a
                    // failure.
                    if (line.startsWith("0.") && line.length() > 6) {
                        int thousandths = Math.round(Float.parseFloat(line.substring(0, 5)) * 1000);
                        String step = line.substring(6);
                        on(() -> {
                            if (bar != null) {
                                bar.setProgress(thousandths);
                                text.setText(step);
                            }
                        });
                    } else if (!line.trim().isEmpty()) why = line;
                }
            } catch (Exception e) {
                p.destroy();
                throw e;
            }
            if (p.waitFor() != 0)
                throw new Exception(why.replaceFirst("^problem ", ""));

            // Progress lines only match fractions below 1, so the bar is filled here before
            // installing.
            on(() -> {
                if (bar != null) {
                    bar.setProgress(1000);
                    text.setText("Installing");
                }
            });
            install(out);
        } catch (Exception e) {
            // Any failure, including unpacking or opening the install session, returns to the
            // start screen, which also clears busy.
            Log.e("converter", "failed", e);
            on(() -> start("It did not work: " + e.getMessage()));
        }
    }

    private void unpack(File kit) throws Exception {
        // The trailing slash lets the check below skip entries whose resolved path falls outside
        // kit, such as names with "../".
        String root = kit.getCanonicalPath() + "/";
        byte[] buffer = new byte[65536];
        try (InputStream asset = getAssets().open("kit.zip");
             ZipInputStream zip = new ZipInputStream(asset)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File dest = new File(kit, entry.getName());
                // Directory entries are skipped, and parent folders are created from each file's
                // path instead.
                if (entry.isDirectory() || !dest.getCanonicalPath().startsWith(root)) continue;
                dest.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(dest)) {
                    for (int n; (n = zip.read(buffer)) > 0;) out.write(buffer, 0, n);
                }
            }
        }
    }

    private void install(File apk) throws Exception {
        // The result of this session arrives later, as an intent to this activity.
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        try (PackageInstaller.Session session =
                installer.openSession(installer.createSession(new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL)))) {
            try (OutputStream o = session.openWrite("game", 0, apk.length());
                 InputStream i = new FileInputStream(apk)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = i.read(buffer)) > 0;) o.write(buffer, 0, n);
                // fsync persists the written bytes before commit.
                session.fsync(o);
            }
            // The PendingIntent reopens this activity with the installed action; on API 31 and
            // above it must be mutable so the installer can add its status extras.
            session.commit(PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class).setAction(INSTALLED),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
        }
    }

    // The confirmation screen belongs to the system installer, never to this app, and gets no URI grants.
    private boolean leavesApp(Intent confirm) {
        // Clearing the selector and grant flags first means the check below applies to the intent
        // that will actually be launched.
        confirm.setSelector(null);
        confirm.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        android.content.ComponentName target = confirm.resolveActivity(getPackageManager());
        // True when nothing resolves or the resolved activity belongs to another package; only
        // then is the confirmation started.
        return target == null || !getPackageName().equals(target.getPackageName());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!INSTALLED.equals(intent.getAction())) return;
        // A missing status counts as failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // The installer needs the user's confirmation; its own intent is launched, and the final
        // status arrives in a later call here.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null && leavesApp(confirm)) startActivity(confirm);
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            busy = false;
            // The APK is deleted only after success, so Try again can reuse it.
            made().delete();
            show("Ready to play!", game + " is installed.\nOpen it and choose the same .iso");
            button("Play", () -> {
                // If nothing launchable is installed under pack, the button does nothing.
                Intent app = getPackageManager().getLaunchIntentForPackage(pack);
                if (app != null) startActivity(app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            });
            button("Convert another", () -> start(null));
        } else if (status == PackageInstaller.STATUS_FAILURE_CONFLICT
                || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
            // start also clears busy.
            start("An older " + game + " is in the way.\n"
                    + "Remove it (its saves go with it) and convert again.");
        } else {
            busy = false;
            show("The game was not installed",
                    status == PackageInstaller.STATUS_FAILURE_ABORTED ? "" :
                            String.valueOf(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)));
            // Retry reinstalls the existing game.apk on a new thread without converting again.
            button("Try again", () -> new Thread(() -> {
                try { install(made()); } catch (Exception e) { on(() -> start(e.getMessage())); }
            }).start());
            button("Start over", () -> start(null));
        }
    }
}
