/*
 * Marks a type; kept only in source, so only compile-time annotation processors can see it.
 */
package im.conversations.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.SOURCE)
public @interface XmlElement {}
