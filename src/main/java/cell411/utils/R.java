package cell411.utils;

public final class R
{
    private R()
    {
    }
}
