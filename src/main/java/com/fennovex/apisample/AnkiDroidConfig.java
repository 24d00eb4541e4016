/*
 * Declares a public final class with no fields or methods.
 */
package com.fennovex.apisample;

public final class AnkiDroidConfig {
}
