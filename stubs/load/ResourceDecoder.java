// Stand-in for the decoder interface of the image library that resource/ comes from: handles tells
// whether the source can be decoded, decode decodes it.
package load;

public interface ResourceDecoder {
    boolean handles(Object source, Options options);

    Resource decode(Object source, int width, int height, Options options);
}
