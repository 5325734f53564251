package cell411.lex;

public final class R {
    private R() {
    }
}
