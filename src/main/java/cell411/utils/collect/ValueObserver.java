package cell411.utils.collect;

import javax.annotation.Nullable;

public interface ValueObserver<X>
{
    void onChange(@Nullable X oldValue, @Nullable X newValue);
    /**
     * False by default; implementations override it to report they are finished.
     */
    default boolean done()
    {
        return false;
    }

}
