/*
 * Marks a package; kept only in source, so it is absent from compiled classes and reflection.
 */
package im.conversations.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.PACKAGE})
public @interface XmlPackage {}
