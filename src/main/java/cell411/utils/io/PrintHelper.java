/*
 * Routes all text output through the one abstract write(int): strings become default-charset bytes
 * written one at a time, and print/println mirror PrintStream over that path. Implementers supply
 * only write(int); every p, pl, pf and pfl call writes and then returns this, so calls chain.
 */
package cell411.utils.io;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Print helpers on top of write(int). The p/pl/pf/pfl family returns this for chaining: p prints,
 * pl prints a line, pf and pfl are the printf-style forms (pfl ends the line).
 */
public interface PrintHelper {
  void write(int b);

  default void write(int ch, boolean nl) {
    write(ch);
    if (nl)
      write('\n');
  }

  default void write(byte[] bs, boolean nl) {
    write(bs, 0, bs.length, nl);
  }

  default void write(byte[] bs, int off, int len, boolean nl) {
    // Writes bs[off] through bs[off + len - 1]; the caller keeps that range inside the array.
    for (int i = 0; i < len; i++)
      write(bs[off + i]);
    if (nl)
      write('\n');
  }

  default void write(String str) {
    // A null string is written as "null"; a character that encodes to several bytes becomes
    // several write calls.
    write(String.valueOf(str).getBytes(Charset.defaultCharset()), false);
  }

  default PrintHelper p(String fmt, Object... args) {
    // With no args fmt is written as is, so a lone '%' prints instead of failing in String.format;
    // with args, Locale.US fixes the output, e.g. p("%.1f", 2.5) writes "2.5" on any device.
    write(args == null || args.length == 0 ? fmt : String.format(Locale.US, fmt, args));
    return this;
  }

  default PrintHelper p(Object o) {
    write(String.valueOf(o));
    return this;
  }

  default PrintHelper pl(String fmt, Object... args) {
    return p(fmt, args).pl();
  }

  default PrintHelper pl(Object o) {
    return p(o).pl();
  }

  default PrintHelper pl() {
    write('\n');
    return this;
  }

  /** name indented by i spaces. */
  default PrintHelper p(int i, String name) {
    // A negative indent is clamped to zero, e.g. p(-2, "x") writes just "x".
    return p(" ".repeat(Math.max(0, i))).p(name);
  }

  default PrintHelper pfl(String fmt, Object... args) {
    return pf(fmt, args).pl();
  }

  default PrintHelper pf(String fmt, Object... args) {
    // Unlike p, this always formats, so a lone '%' throws even when no args are given.
    write(String.format(Locale.US, fmt, args));
    return this;
  }

  default void print(char c) {
    write(String.valueOf(c));
  }

  default void print(int i) {
    write(String.valueOf(i));
  }

  default void print(long l) {
    write(String.valueOf(l));
  }

  default void print(float f) {
    write(String.valueOf(f));
  }

  default void print(double d) {
    write(String.valueOf(d));
  }

  default void print(char[] s) {
    write(new String(s));
  }

  default void print(String s) {
    write(String.valueOf(s));
  }

  default void print(Object o) {
    write(String.valueOf(o));
  }

  default void println() {
    write('\n');
  }

  default void println(char x) {
    print(x);
    println();
  }

  default void println(int x) {
    print(x);
    println();
  }

  default void println(long x) {
    print(x);
    println();
  }

  default void println(float x) {
    print(x);
    println();
  }

  default void println(double x) {
    print(x);
    println();
  }

  default void println(char[] x) {
    print(x);
    println();
  }

  default void println(Object x) {
    print(x);
    println();
  }
}
