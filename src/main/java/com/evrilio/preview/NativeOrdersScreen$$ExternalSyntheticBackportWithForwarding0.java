/*
 * Declares an empty public final class with no members.
 */
package com.evrilio.preview;

public final class NativeOrdersScreen$$ExternalSyntheticBackportWithForwarding0 {
}
