/*
 * Declares an empty final class with no fields or methods.
 */
package com.selsatix.shalouandroid.widget;

public final class CommonRequestDialog$$ExternalSyntheticBackport0 {
}
