package com.zendelix.showcase.formatting

/** Formats the values that the my page's sections show. */
class ValueFormatter
