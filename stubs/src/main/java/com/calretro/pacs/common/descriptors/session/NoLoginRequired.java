// Stand-in for the user manager's marker (com.calretro.pacs.common.descriptors.session.NoLoginRequired):
// a service method that answers without a signed-in session.
package com.calretro.pacs.common.descriptors.session;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NoLoginRequired {
}
