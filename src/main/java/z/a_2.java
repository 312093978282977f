package z;

import java.io.File;

import n.g_2;
import n.i_2;

import load.LoadData;

public class a_2 implements i_2 {

    @Override
    public boolean a(Object object, g_2 options) {
        // The object must be a File, or the cast throws.
        return d((File) object, options);
    }

    @Override
    public LoadData b(Object object, int width, int height, g_2 options) {
        return c((File) object, width, height, options);
    }

    /**
     * Width, height and options are ignored; the result only wraps the file.
     */
    public LoadData c(
            File file, int width, int height, g_2 options) {
        return new b_2(file);
    }

    public boolean d(File file, g_2 options) {
        // Always true, for any file and options.
        return true;
    }
}
