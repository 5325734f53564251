package cell411.model;

public final class R {
    private R() {
    }
}
