/*
 * Declares an empty package-private class with no fields or methods.
 */
package nl.dorretix.figurerunning.fragment;

class EmptyPlaceholder {

}
