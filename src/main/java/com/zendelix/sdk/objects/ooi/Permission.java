package com.zendelix.sdk.objects.ooi;

/**
 * What a user may do with OOIs of one type.
 */
public enum Permission {
  /** Create OOIs of the type. */
  CREATE_OF
}
