// Stand-in for android-gif-drawable, whose served AAR holds only Android-native decoders that
// can't load on the JVM: a Drawable of the gif's first frame, with start() and stop() switching
// whether it is running. Only what the app uses.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.IOException;

public class GifDrawable extends BitmapDrawable implements Animatable {
    private boolean running;

    public GifDrawable(File file) throws IOException {
        super(firstFrame(file));
    }

    private static Bitmap firstFrame(File file) throws IOException {
        Bitmap frame = BitmapFactory.decodeFile(file.getPath());
        if (frame == null) {
            throw new IOException("Not a gif: " + file);
        }
        return frame;
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
