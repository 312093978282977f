package z;

import java.io.File;

import resource.SimpleResource;

public class b_2 extends SimpleResource<File> {

    /**
     * Passes the file straight to SimpleResource and adds nothing else.
     */
    public b_2(File file) {
        super(file);
    }
}
