/*
 * Declares an empty final class with no fields or methods.
 */
package com.melnedor.cell411;

public final class FragmentSelector$$ExternalSyntheticBackportWithForwarding0 {
}
