// Stand-in for Capacitor's Android runtime; see README.
package com.getcapacitor.annotation;

import java.lang.annotation.*;

/** Marks the plugin method that receives an activity result, by the name given to startActivityForResult. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActivityCallback {}
