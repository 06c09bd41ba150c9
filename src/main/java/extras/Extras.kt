/*
 * Declares an empty class with no members or state.
 */
package extras

class Extras
