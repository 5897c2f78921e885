package unnamed;

/** Answers a channel call with a value; kind 0 answers success. */
public final class ReplyWrapper {
    private final CallResult result;
    private final int kind;

    public ReplyWrapper(CallResult result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    public void invoke(Object value) {
        if (kind == 0) result.success(value);
    }
}
