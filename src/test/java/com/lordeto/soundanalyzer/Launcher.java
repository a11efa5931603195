package com.lordeto.soundanalyzer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: MainActivity through its lifecycle, the EULA answered
 * with the named button, the microphone granted and fed from a 16-bit mono WAV file for the given
 * seconds, and the screen saved as a PNG. Run by the README's start command; it is not a test.
 * Arguments: WAV file, accept or decline, seconds, PNG file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowMicrophone.class, qualifiers = "w640dp-h360dp")
public class Launcher {

    public static void main(String[] args) {
        if (args.length != 4) {
            System.err.println("usage: Launcher <16-bit mono WAV> <accept|decline> <seconds> <PNG>");
            System.exit(2);
        }
        // The run happens in Robolectric's sandbox, which reloads this class: the arguments go by property.
        System.setProperty("launcher.args", String.join("\n", args));
        boolean ok = true;
        for (Failure failure : new JUnitCore().run(Launcher.class).getFailures()) {
            System.err.println(failure.getTrace());
            ok = false;
        }
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("launcher.args").split("\n");
        short[] samples = readWav(args[0]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            boolean accept = args[1].equals("accept");
            ((AlertDialog) dialog).getButton(accept ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(activity.getMainLooper()).idle();
        }
        if (activity.isFinishing()) {
            System.out.println("The EULA was declined: the app closes, and nothing was measured.");
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            ShadowMicrophone.feed(samples, (int) (Double.parseDouble(args[2]) * 44100));
            ShadowMicrophone.awaitRead();
            shadowOf(activity.getMainLooper()).idle();
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(args[3])) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the screen to " + args[3]);
    }

    /** The samples of a 16-bit mono PCM WAV file at 44100 Hz, the rate that the app records at. */
    static short[] readWav(String file) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(file))).order(ByteOrder.LITTLE_ENDIAN);
        wav.position(12);
        while (wav.remaining() >= 8) {
            byte[] id = new byte[4];
            wav.get(id);
            int size = wav.getInt();
            String chunk = new String(id, StandardCharsets.US_ASCII);
            int start = wav.position();
            if (chunk.equals("fmt ") && (wav.getShort(start) != 1 || wav.getShort(start + 2) != 1
                    || wav.getInt(start + 4) != 44100 || wav.getShort(start + 14) != 16))
                throw new IOException(file + " is not 16-bit mono PCM at 44100 Hz");
            if (chunk.equals("data")) {
                short[] samples = new short[Math.min(size, wav.remaining()) / 2];
                wav.asShortBuffer().get(samples);
                return samples;
            }
            wav.position(start + size + (size & 1));
        }
        throw new IOException(file + " has no sound data");
    }
}
