/*
 * Builds one Jackson ObjectMapper when the class loads and hands it out to the whole SDK. A
 * BeanDeserializerModifier checks each bean type Jackson meets. For Validatable types it wraps
 * Jackson's own deserializer in ValidatingDeserializer, which reads the object normally and then
 * swaps an invalid result for null. The tolerant features let replies that carry new fields or new
 * enum constants still be read.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.zendelix.sdk.objects.Validatable;

import java.io.IOException;

/**
 * The Jackson mappers shared by the SDK.
 */
public final class ObjectMappers {

  private static final ObjectMapper SHARED_VALIDATING_MAPPER = createValidatingMapper();

  private ObjectMappers() {
  }

  /**
   * The shared mapper for API objects. Unknown properties are ignored, unknown enum values read as
   * {@code null}, and a {@link Validatable} whose {@code isValid()} is false reads as {@code null}.
   *
   * @return the shared mapper
   */
  public static ObjectMapper getSharedValidatingMapper() {
    return SHARED_VALIDATING_MAPPER;
  }

  private static ObjectMapper createValidatingMapper() {
    SimpleModule module = new SimpleModule();
    module.setDeserializerModifier(new BeanDeserializerModifier() {
      @Override
      public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config,
          BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
        // Types that don't implement Validatable keep Jackson's deserializer unwrapped, so only
        // Validatable types get the extra check.
        return Validatable.class.isAssignableFrom(beanDesc.getBeanClass())
            ? new ValidatingDeserializer(deserializer) : deserializer;
      }
    });
    return new ObjectMapper()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL)
        .registerModule(module);
  }

  private static final class ValidatingDeserializer extends DelegatingDeserializer {

    ValidatingDeserializer(JsonDeserializer<?> delegatee) {
      super(delegatee);
    }

    /**
     * Jackson rebuilds delegating deserializers when it resolves or contextualizes the delegate;
     * returning a new wrapper here keeps the validity check on the rebuilt one.
     */
    @Override
    protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
      return new ValidatingDeserializer(newDelegatee);
    }

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
      Object value = super.deserialize(p, ctxt);
      // A JSON null, or any value that isn't Validatable, passes through unchanged; inside a list,
      // an invalid element becomes a null entry.
      return value instanceof Validatable && !((Validatable) value).isValid() ? null : value;
    }
  }
}
