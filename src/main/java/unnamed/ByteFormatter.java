package unnamed;

/** Formats one byte as two lowercase hex digits, e.g. -1 becomes "ff" and 10 becomes "0a". */
public final class ByteFormatter {

    /** The caller's tag for this formatter; there is one format. */
    public final int kind;

    public ByteFormatter(int kind) {
        this.kind = kind;
    }

    public String format(byte value) {
        return String.format("%02x", value & 0xff);
    }
}
