// Stand-in for the decode options of the image library that resource/ comes from.
// resource.FileDecoder only passes them along, so the class holds nothing.
package load;

public final class Options {
}
