// Stand-in for the annotation of the same name in the module com.e1c.annotations, which no registry serves.
package com.e1c.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a value (a field, parameter or method result) that may be null.
 */
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.PARAMETER})
public @interface Nullable {
}
