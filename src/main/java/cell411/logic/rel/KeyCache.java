/*
 * A package-private class with no members.
 */
package cell411.logic.rel;

class KeyCache {
}
