package resource;

import java.io.File;

public class FileResource extends SimpleResource<File> {

    /**
     * Passes the file straight to SimpleResource and adds nothing else.
     */
    public FileResource(File file) {
        super(file);
    }
}
