package z;

import java.io.File;

import resource.l_2;

public class b_2 extends l_2 {

    /**
     * Passes the file straight to l_2 and adds nothing else.
     */
    public b_2(File file) {
        super(file);
    }
}
