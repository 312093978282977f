// Stand-in for the transformation interface of the image library that resource/ comes from: turns
// a loaded resource into another one and adds itself to a cache key. Only the members used there.
package transform;

import android.content.Context;

import java.security.MessageDigest;

import load.Resource;

public interface Transformation<T> {
    Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight);

    void updateDiskCacheKey(MessageDigest messageDigest);
}
