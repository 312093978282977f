// Stand-in for the resource interface of the image library that resource/ comes from: a
// loaded value with its class and size, which can be recycled. Only the members those files use.
package load;

public interface Resource<T> {
    Class<T> getResourceClass();

    T get();

    int getSize();

    void recycle();
}
