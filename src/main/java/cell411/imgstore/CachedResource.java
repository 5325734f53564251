/*
 * Contract for any object that can report its cached status.
 */
package cell411.imgstore;

public interface CachedResource {
    CachedStatus getStatus();
}
