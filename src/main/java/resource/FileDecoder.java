/*
 * Decodes any object by wrapping it, cast to File, in a new FileResource; width, height and
 * options never change the result.
 */
package resource;

import java.io.File;

import load.Options;
import load.ResourceDecoder;

import load.Resource;

public class FileDecoder implements ResourceDecoder {

    @Override
    public boolean handles(Object object, Options options) {
        // The cast comes before the File overload, so a non-File argument throws
        // ClassCastException here instead of giving false.
        return handles((File) object, options);
    }

    @Override
    public Resource decode(Object object, int width, int height, Options options) {
        return decode((File) object, width, height, options);
    }

    public Resource decode(
            File file, int width, int height, Options options) {
        return new FileResource(file);
    }

    public boolean handles(File file, Options options) {
        return true;
    }
}
