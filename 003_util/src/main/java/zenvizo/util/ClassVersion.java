package zenvizo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Version history of a class: one reason per date, oldest first. Kept at run time so that
 * zenvizo.trigger.ClassInfo can read it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassVersion
{
	String[] date();
	String[] reason();
}
