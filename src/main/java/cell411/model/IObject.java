/*
 * Anything identified by a stored object id string.
 */
package cell411.model;

public interface IObject
{
    String getObjectId();
}
