/*
 * PrintStream that buffers bytes per thread and writes each finished line to a wrapped
 * OutputStream, with startLine() written in front of it. The superclass gets a sink that throws on
 * any write, so bytes reach the real stream only through the overrides here. Text methods encode
 * with the stream's charset, and PrintHelper defaults are called with byte or text data. All bytes
 * end in the single-byte write(int), which holds a thread's partial line until a newline arrives.
 * flush does nothing, so a line without a trailing newline stays buffered.
 */
package cell411.utils.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public
class SimplePrintStream extends PrintStream implements PrintHelper, Closeable, Flushable, Appendable
{
    /**
     * One shared instance serves as every stream's superclass sink; any write that reaches it
     * throws.
     */
    private static final TrapStream smTrap = new TrapStream();

    /**
     * Charset used by constructors that take none; it is static and not final, so a change affects
     * only streams built later.
     */
    static Charset smCharset = Charset.defaultCharset();

    /**
     * Instance initializers run right after super(...) returns, so the constructor sees this as
     * true; it is cleared at the end of the constructor.
     */
    private boolean mMissedMyConstructor = true;

    /**
     * Each of its three write methods throws a RuntimeException and writes nothing.
     */
    private static
    class TrapStream extends OutputStream {
        @Override
        public
        void write(int b)
        {
            throw new RuntimeException("It's a trap!");
        }

        @Override
        public
        void write(byte[] b)
        {
            throw new RuntimeException("It's a trap!");

        }

        @Override
        public
        void write(byte[] b, int off, int len)
        {
            throw new RuntimeException("It's a trap!");

        }
    }

    /**
     * Maps each thread to its buffer; weak keys let entries for dead threads be dropped, and the
     * synchronized wrapper allows puts from many threads.
     */
    Map<Thread, ByteArrayOutputStream> mBufferByThread = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * A per-thread buffer keeps lines from different threads from mixing; get() also records in
     * mBufferByThread which buffer each thread used.
     */
    class ThreadBuffers extends ThreadLocal<ByteArrayOutputStream>{

        @Nullable
        @Override
        protected ByteArrayOutputStream initialValue()
        {
            // A thread starts with an empty buffer, so its first byte triggers the line prefix.
            return new ByteArrayOutputStream();
        }

        @Nullable
        @Override
        public ByteArrayOutputStream get()
        {
            ByteArrayOutputStream res = super.get();
            // Put on every call, not just the first, so each byte written costs one synchronized
            // map update.
            mBufferByThread.put(Thread.currentThread(), res);
            return res;
        }
    }
    /**
     * Per-thread line buffers, so one thread's newline never flushes another thread's partial
     * line.
     */
    ThreadBuffers mBuffers = new ThreadBuffers();
    /**
     * Real destination; it hides PrintStream's inherited out field, which holds smTrap.
     */
    protected final OutputStream out;
    private final Charset mCharset;

    /**
     * Counts bytes accepted by write(int); it is not incremented when out throws.
     */
    int mWriteCount=0;
    @Override
    public
    void write(int b)
    {
        try
        {
            // initialValue never returns null, but get is marked Nullable, so null is checked.
            ByteArrayOutputStream bob = mBuffers.get();
            if(bob == null)
                throw new AssertionError();
            // An empty buffer means a new line is starting, so the prefix is written once per
            // line, encoded with the stream's charset.
            if(bob.size()==0)
            {
                out.write(startLine().getBytes(mCharset));
            }
            bob.write(b);
            // For "ab\n": the prefix is written before 'a', then "ab\n" is written in one call and
            // the buffer empties for the next line.
            if(b=='\n')
            {
                out.write(bob.toByteArray());
                bob.reset();
            }
            mWriteCount++;
        }
        catch (IOException e)
        {
            // PrintStream's write(int) declares no IOException, so failures of out are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }


    @Override
    public
    void write(byte[] buf, int off, int len)
    {
        // Each byte goes through write(int) so prefix and newline handling apply per byte. A bad
        // off or len throws only when the index runs out, after earlier bytes were already
        // buffered.
        for (int ii = 0; ii < len; ii++)
            write(buf[off + ii]);
    }

    private
    byte[] splitBuf(byte[] buf, int off, int len)
    {
        byte[] res = new byte[len];
        System.arraycopy(buf, off, res, 0, len);
        return res;
    }

    @Override
    public
    void write(byte[] buf)
    {
        // A null buf throws NullPointerException at buf.length.
        write(buf, 0, buf.length);
    }

    private
    void checkOut()
    {
        // Confirms that PrintStream stored smTrap as its sink; the constructor calls this right
        // after super(...).
        if(super.out !=smTrap)
            throw new AssertionError();
    }

    public SimplePrintStream(
            OutputStream out)
    {
        this(out, true, smCharset);
    }

    public SimplePrintStream(
            OutputStream out, boolean autoFlush)
    {
        this(out, autoFlush, smCharset);
    }

    public SimplePrintStream(
            OutputStream out, boolean autoFlush, String encoding)
    {
        // Charset.forName throws for an unknown or illegal name before the superclass is
        // constructed.
        this(out, autoFlush, Charset.forName(encoding));
    }

    public SimplePrintStream(String fileName)
    {
        this(streamFor(fileName), true, smCharset);
    }

    private static
    OutputStream streamFor(String fileName)
    {
        return IOUtil.newOutputStream(fileName);
    }


    public SimplePrintStream(String fileName, String csn)
    {
        // Goes through the String-encoding constructor, so csn is resolved with Charset.forName.
        this(IOUtil.newOutputStream(fileName),true, csn);
    }

    public SimplePrintStream(String fileName, Charset charset)
    {
        this(IOUtil.newOutputStream(fileName),true, charset);
    }

    public SimplePrintStream(File file)
    {
        this(IOUtil.newOutputStream(file), true, smCharset);
    }

    public SimplePrintStream(File file, String csn)
    {
        this(IOUtil.newOutputStream(file),true, Charset.forName(csn));
    }

    public SimplePrintStream(File file, Charset charset)
    {
        this(IOUtil.newOutputStream(file),true, charset);
    }

    public
    SimplePrintStream(OutputStream out, boolean autoFlush, Charset charset)
    {
        // The superclass never sees the caller's stream, so its own write paths hit the trap.
        super(smTrap, autoFlush);
        checkOut();
        this.out=out;
        mCharset=charset;
        //noinspection ConstantConditions
        if(!mMissedMyConstructor)
            throw new RuntimeException("Who touched my garbage?");
        mMissedMyConstructor=false;
    }

    /**
     * Prefix for each line, written once from write(int) before a line's first byte; overriding it
     * changes the prefix, and here it is empty.
     */
    public
    String startLine()
    {
        return "";
    }

    @Override
    public
    void write(int ch, boolean nl)
    {
        PrintHelper.super.write(ch, nl);
    }

    @Override
    public
    void write(byte[] bs, boolean nl)
    {
        PrintHelper.super.write(bs, nl);
    }

    @Override
    public
    void write(byte[] bs, int off, int len, boolean nl)
    {
        PrintHelper.super.write(bs, off, len, nl);
    }

    @Override
    public
    void write(String str)
    {
        // String.valueOf turns a null str into "null" before encoding; no newline is added.
        write(String.valueOf(str).getBytes(mCharset), false);
    }

    /**
     * The cast needs PrintHelper's default to return this stream; any other type throws
     * ClassCastException.
     */
    @Override
    public
    SimplePrintStream p(String fmt, Object... args)
    {
        return (SimplePrintStream) PrintHelper.super.p(fmt, args);
    }

    @Override
    public
    SimplePrintStream p(Object o)
    {
        return (SimplePrintStream) PrintHelper.super.p(o);
    }

    @Override
    public
    SimplePrintStream pl(String fmt, Object... args)
    {
        return (SimplePrintStream) PrintHelper.super.pl(fmt, args);
    }

    @Override
    public
    SimplePrintStream pl(Object o)
    {
        return (SimplePrintStream) PrintHelper.super.pl(o);
    }

    @Override
    public
    SimplePrintStream pl()
    {
        return (SimplePrintStream) PrintHelper.super.pl();
    }

    @Override
    public
    SimplePrintStream p(int i, String name)
    {
        return (SimplePrintStream) PrintHelper.super.p(i, name);
    }

    @Override
    public
    SimplePrintStream pfl(String fmt, Object... args)
    {
        return (SimplePrintStream) PrintHelper.super.pfl(fmt, args);
    }

    @Override
    public
    SimplePrintStream pf(String fmt, Object... args)
    {
        return (SimplePrintStream) PrintHelper.super.pf(fmt, args);
    }

    /**
     * Bytes reach out only at newlines and out is never flushed here, so autoFlush has no effect
     * on this stream.
     */
    @Override
    public
    void flush()
    {

    }

    /**
     * Closes out, the caller's or the opened file's stream; the superclass only holds the trap.
     */
    @Override
    public
    void close()
    {
        try
        {
            // Partial lines still in per-thread buffers are not written before out closes.
            out.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public
    void print(boolean b)
    {
        // Boxed to Boolean before being handed to PrintHelper.
        PrintHelper.super.print(Boolean.valueOf(b));
    }

    @Override
    public
    void print(char c)
    {
        PrintHelper.super.print(c);
    }

    @Override
    public
    void print(int i)
    {
        PrintHelper.super.print(i);
    }

    @Override
    public
    void print(long l)
    {
        PrintHelper.super.print(l);
    }

    @Override
    public
    void print(float f)
    {
        PrintHelper.super.print(f);
    }

    @Override
    public
    void print(double d)
    {
        PrintHelper.super.print(d);
    }

    @Override
    public
    void print(char[] s)
    {
        PrintHelper.super.print(s);
    }

    @Override
    public
    void print(String s)
    {
        PrintHelper.super.print(s);
    }

    @Override
    public
    void print(Object obj)
    {
        PrintHelper.super.print(obj);
    }

    @Override
    public
    void println()
    {
        PrintHelper.super.println();
    }

    @Override
    public
    void println(boolean x)
    {
        PrintHelper.super.println(Boolean.valueOf(x));
    }

    @Override
    public
    void println(char x)
    {
        PrintHelper.super.println(x);
    }

    @Override
    public
    void println(int x)
    {
        PrintHelper.super.println(x);
    }

    @Override
    public
    void println(long x)
    {
        PrintHelper.super.println(x);
    }

    @Override
    public
    void println(float x)
    {
        PrintHelper.super.println(x);
    }

    @Override
    public
    void println(double x)
    {
        PrintHelper.super.println(x);
    }

    @Override
    public
    void println(char[] x)
    {
        PrintHelper.super.println(x);
    }

    /**
     * The newline is appended before the null check, and concatenation turns null into "null". So
     * getBytes(null, true) gives "null\n" and getBytes(null, false) gives "null". Text is encoded
     * with the stream's charset.
     */
    byte[] getBytes(String str, boolean nl)
    {
        if(nl)
            str+="\n";
        if(str==null)
            str="null";
        return str.getBytes(mCharset);
    }

    @Override
    public
    void println(String x)
    {
        // Unlike the other println overloads, this encodes here and feeds write(byte[]) without
        // going through PrintHelper.
        write(getBytes(x, true));
    }

    @Override
    public
    void println(Object x)
    {
        PrintHelper.super.println(x);
    }

    @Override
    public
    SimplePrintStream printf(String format, Object... args)
    {
        // Uses the default locale, and no newline is added.
        write(String.format(format,args));
        return this;
    }

    @Override
    public
    SimplePrintStream printf(Locale l, String format, Object... args)
    {
        write(String.format(l, format,args));
        return this;
    }

    @Override
    public
    SimplePrintStream format(String format, Object... args)
    {
        write(String.format(format,args));
        return this;
    }

    @Override
    public
    SimplePrintStream format(Locale l, String format, Object... args)
    {
        write(String.format(l, format,args));
        return this;
    }

    @Nonnull
    @Override
    public
    SimplePrintStream append(CharSequence csq)
    {
        // A null csq is written as "null".
        write(String.valueOf(csq));
        return this;
    }

    @Nonnull
    @Override
    public
    PrintStream append(CharSequence csq, int start, int end)
    {
        // start and end index the string form, so a null csq with 0 and 4 appends "null";
        // out-of-range bounds throw StringIndexOutOfBoundsException.
        write(String.valueOf(csq).substring(start,end));
        return this;
    }

    /**
     * Declared to return PrintStream, so a chained call loses the SimplePrintStream type.
     */
    @Nonnull
    @Override
    public
    PrintStream append(char c)
    {
        write(String.valueOf(c));
        return this;
    }
}
