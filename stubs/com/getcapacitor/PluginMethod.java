// Stand-in for Capacitor's Android runtime; see README.
package com.getcapacitor;

import java.lang.annotation.*;

/**
 * Lacks the returnType element of Capacitor's annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {}
