/*
 * Declares an empty final class that has no fields, methods or behavior.
 */
package com.solmetia.edge;

public final class Placeholder {
}
