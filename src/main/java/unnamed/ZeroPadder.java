package unnamed;

/** Formats one byte as two lower-case hex digits. */
public final class ZeroPadder {
    public final int kind;

    public ZeroPadder(int kind) {
        this.kind = kind;
    }

    public String format(byte b) {
        return String.format("%02x", b & 0xff);
    }
}
