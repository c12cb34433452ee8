// Stand-in for the annotation of the same name in the module com.e1c.jcip.annotations, which no registry serves.
package net.jcip.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a field that may be accessed only while holding the named lock.
 */
@Target(ElementType.FIELD)
public @interface GuardedBy {

	/**
	 * @return the name of the lock guarding the field
	 */
	String value();
}
