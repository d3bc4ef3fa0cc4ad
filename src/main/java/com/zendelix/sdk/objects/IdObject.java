/*
 * Jackson builds an IdObject through its Builder, whose id setter receives the JSON "id".
 * BaseBuilder is generic over its own subclass, so a subclass builder inherits id() and still
 * chains its own setters through self(). Subclasses pass their builder to the protected
 * constructor, which takes the id from it.
 */
package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * An API object identified by its id. Read on its own, it is a reference to another object.
 */
@JsonDeserialize(builder = IdObject.Builder.class)
public class IdObject {

  private final String mId;

  /**
   * The id of this object.
   *
   * @return id
   */
  public String getId() {
    return mId;
  }

  /**
   * The base of every builder of an IdObject.
   */
  public abstract static class BaseBuilder<B extends BaseBuilder<B, T>, T extends IdObject> {

    private String mId;

    public BaseBuilder() {
    }

    public BaseBuilder(IdObject original) {
      // Copies the id, so a builder made from an object starts with its values.
      mId = original.mId;
    }

    @JsonProperty("id")
    public B id(String id) {
      mId = id;
      return self();
    }

    public abstract T build();

    protected abstract B self();
  }

  /**
   * Builds a plain IdObject.
   */
  public static final class Builder extends BaseBuilder<Builder, IdObject> {

    public Builder() {
    }

    public Builder(IdObject original) {
      super(original);
    }

    @Override
    public IdObject build() {
      return new IdObject(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }

  protected IdObject(BaseBuilder<?, ?> builder) {
    mId = builder.mId;
  }

  /**
   * Creates a builder that starts with the values of this object.
   *
   * @return The Builder.
   */
  public BaseBuilder<?, ?> newBuilder() {
    return new Builder(this);
  }
}
