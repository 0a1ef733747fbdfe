/*
 * Declares an empty final class with no fields or methods.
 */
package ir.evrario.data.local.dao;

public final class CustomerDao$$ExternalSyntheticBackport0 {
}
