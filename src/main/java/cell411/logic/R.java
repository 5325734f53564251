package cell411.logic;

public final class R {
  private R(){}
}
