/*
 * Base class for resources that hold one ready value: the constructor rejects null, get returns
 * the same object every time, the size counts as one and recycling frees nothing.
 */
package resource;

import common.Preconditions;

import load.Resource;

/** Wraps a non-null object directly; recycling does nothing. */
public abstract class SimpleResource<T> implements Resource<T> {
  protected final T value;

  public SimpleResource(T value) {
    this.value = Preconditions.checkNotNull(value);
  }

  @Override
  public Class<T> getResourceClass() {
    return (Class<T>) value.getClass();
  }

  @Override
  public final T get() {
    return value;
  }

  @Override
  public final int getSize() {
    return 1;
  }

  @Override
  public void recycle() {
    // Do nothing.
  }
}
