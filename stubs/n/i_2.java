// Stand-in for the decoder interface (under its scrambled name) of the image library that z/
// comes from: a(source, options) tells whether the source can be decoded, b(source, width, height,
// options) decodes it.
package n;

import load.LoadData;

public interface i_2 {
    boolean a(Object source, g_2 options);

    LoadData b(Object source, int width, int height, g_2 options);
}
