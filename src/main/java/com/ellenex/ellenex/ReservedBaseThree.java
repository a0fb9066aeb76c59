/*
 * Declares an abstract class with no fields, constructors or methods.
 */
package com.ellenex.ellenex;

public abstract class ReservedBaseThree {
}
