/*
 * Empty class with no fields or methods.
 */
package nl.dorretix.figurerunning;

class ReservedPlaceholder {
}
