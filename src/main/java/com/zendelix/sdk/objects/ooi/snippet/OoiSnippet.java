/*
 * Base of OOI short forms, adding nothing to IdObject; subclasses construct it from a builder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.IdObject;

/**
 * The short form of an OOI, as lists show it.
 */
public abstract class OoiSnippet extends IdObject {

  protected OoiSnippet(BaseBuilder<?, ?> builder) {
    super(builder);
  }
}
