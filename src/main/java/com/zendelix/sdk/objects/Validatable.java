package com.zendelix.sdk.objects;

/**
 * An object that can tell whether it is complete enough to be used. The shared validating mapper
 * reads an invalid one as {@code null}.
 */
public interface Validatable {

  /**
   * Returns whether this object is valid enough to be used in your code.
   *
   * @return true if this object can be used
   */
  boolean isValid();
}
