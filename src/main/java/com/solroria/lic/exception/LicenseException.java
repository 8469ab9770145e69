/*
 * A checked exception that carries an optional message and adds no fields of its own.
 */
package com.solroria.lic.exception;

public final class LicenseException extends Exception {
    public LicenseException (final String s) { super (s); }
    public LicenseException() { super(); }
}
